/*
 * Single-method contract through which an object is handed a model of type Data.
 */
package app.ui.adapter.base;

public interface DataBinder<Data> {

    void bind(Data data);
}
