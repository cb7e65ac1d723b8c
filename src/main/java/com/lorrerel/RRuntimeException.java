package com.lorrerel;

public class RRuntimeException extends RuntimeException {
}
