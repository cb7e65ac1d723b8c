package com.lorrerel.graph;

public class PathFinder {
}
