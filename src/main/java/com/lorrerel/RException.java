package com.lorrerel;

public class RException extends Exception {
}
