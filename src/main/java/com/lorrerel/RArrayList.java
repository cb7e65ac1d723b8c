package com.lorrerel;

public class RArrayList<T> extends java.util.ArrayList<T> {
}
