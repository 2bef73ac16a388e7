package cytevel.javacore.models;

/**
 * Element type of the search list; its rows wrap no model of their own.
 */
public abstract class Search extends IModel {
	private static final long serialVersionUID = -2731640781452937711L;
}
