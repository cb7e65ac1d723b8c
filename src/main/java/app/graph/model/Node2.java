package app.graph.model;

public class Node2 {
}
