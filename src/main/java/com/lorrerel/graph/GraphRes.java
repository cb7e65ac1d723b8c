package com.lorrerel.graph;

public class GraphRes {
}
