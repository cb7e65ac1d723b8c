package app.util;

public class DefaultMap {
}
