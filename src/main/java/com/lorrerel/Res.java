package com.lorrerel;

public class Res {
}
