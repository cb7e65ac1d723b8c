package layout.kandinsky;

/** The model of the node sizes and ports of a Kandinsky layout. */
interface NodeModel {
}
