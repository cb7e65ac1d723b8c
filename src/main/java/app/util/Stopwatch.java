package app.util;

public class Stopwatch {
}
