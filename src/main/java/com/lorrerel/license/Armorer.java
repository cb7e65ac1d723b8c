package com.lorrerel.license;

public class Armorer {
}
