package app.geom;

public class NodeBox {
}
