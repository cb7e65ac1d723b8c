package com.lorrerel.graph;

public class GraphAlgorithm {
}
