package app.util;

public class DegreeTracker {
}
