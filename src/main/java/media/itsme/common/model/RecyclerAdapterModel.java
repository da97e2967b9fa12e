/*
 * Wraps any model object with a view type code for a recycler adapter.
 */
package media.itsme.common.model;

public class RecyclerAdapterModel {

	public int type = 0;
	
	public Object model;
	
	/**
	 * Uses type 0.
	 */
	public RecyclerAdapterModel(Object _model) {
		model = _model;
	}
	
	public RecyclerAdapterModel(int _type, Object _model) {
		type = _type;
		model = _model;
	}
	
	public int getType() {
		return type;
	}
	
	public Object getModel() {
		return model;
	}
	
}
