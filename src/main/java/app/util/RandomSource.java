package app.util;

public class RandomSource {
}
