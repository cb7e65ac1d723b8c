package com.lorrerel.shape;

public class Arrowhead {
}
