package app.geom;

public class Vector2 {
}
