package calrinor.client;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

/**
 * Defines an application state binding.
 * Represents the value of the XML document at a specified XPath.
 */
public class StateBinding {
	
	/**
	 * The state manager for the binding
	 */
	private final XmlStateManager stateManager;
	
	/**
	 * The XPath of the property represented by the binding.
	 */
	private volatile String path;
	
	/**
	 * The cached value to avoid overcalling the state container.
	 */
	private volatile String cachedValue;
	/**
	 * The PropertyChanged event handler.
	 */
	private final MultiCastEventHandler<EventHandler<PropertyChangedEventArgs>, PropertyChangedEventArgs> propertyChangedHandler;
	
	/**
	 * The state changed event handler instance.
	 */
	private final StateChangedHandler stateChangedHandler;
	
	/**
	 * Initializes a new instance of the StateBinding class.
	 * @param path The XPath of the property represented by the new binding.
	 * @param framework The framework whose application state the binding uses.
	 */
	@Deprecated
	public StateBinding(String path, Framework framework) {
		// Binds to the framework's current state manager instead of keeping a reference to the
		// framework.
		this(path, framework.getState().getStateManager());
	}
	
	/**
	 * Initializes a new instance of the StateBinding class.
	 * @param path The XPath of the property represented by the new binding.
	 * @param stateManager The state manager for the binding.
	 */
	public StateBinding(String path, XmlStateManager stateManager) {
		this.stateManager = stateManager;
		this.path = path;
		// The change handler is hooked after the value is read, as in setPath.
		this.cachedValue = getApplicationValue();
		this.propertyChangedHandler = new MultiCastEventHandler<>();
		this.stateChangedHandler = new StateChangedHandler();
		if (this.path != null) {
			this.stateManager.addValueChangedHandler(this.path, this.stateChangedHandler);
		}
	}
	

	/**
	 * Gets the current application value represented by the binding.
	 * @return the current application value represented by the binding.
	 */
	private String getApplicationValue() {
		return this.stateManager.getValue(this.path);
	}

	/**
	 * Invokes the property changed handler.
	 * @param propertyName The name of the property that changed.
	 */
	protected void onPropertyChanged(String propertyName) {
		UiDispatcherUtil.invoke(this.propertyChangedHandler, this, new PropertyChangedEventArgs(propertyName));
	}
	
	
	/**
	 * Gets the XPath for the application value represented by the binding.
	 * @return The XPath for the application value represented by the binding.
	 */
	public final String getPath() {
		return this.path;
	}
	
	/**
	 * Sets the XPath of the application value represented by the binding.
	 * @param newPath The XPath for the application value represented by the binding.
	 */
	public final void setPath(String newPath) {
		// Paths equal before normalization return here without raising any event.
		if (!StringUtil.equal(newPath, this.path)) {
			
			// normalize the path
			String s = XmlUtility.normalizePath(newPath);  
			
			// exit early if it hasn't really changed
			if (!StringUtil.equal(s, this.path)) {
								
				// unhook the original path
				if (!StringUtil.equal(s, this.path) && this.path != null) {
					// The old path is unhooked first, so the handler is never registered on two
					// paths.
					this.stateManager.removeValueChangedHandler(this.path, this.stateChangedHandler);
				}
				
				// set the new path
				this.path = s;
				
				// get the value at the new path
				String appValue = null;						
				// normalizePath may return null, and a null path is left unbound with a null
				// value.
				if (this.path != null) {
					appValue = this.getApplicationValue();
				}

				// set the new application value
				if (!StringUtil.equal(this.cachedValue, appValue)) {
					// The new value is cached and a Value event is raised before the Path event
					// below.
					this.cachedValue = appValue;
					onPropertyChanged("Value");
				}

				// hook up to the new normalized path
				if (this.path != null) {
					// Adding after the cache update means a change notification cannot be
					// overwritten by the older read.
					this.stateManager.addValueChangedHandler(this.path, this.stateChangedHandler);
				}
				
				onPropertyChanged("Path");
			}
		}
		
	}

	/**
	 * Gets the application value represented by the binding.
	 * @return The application value represented by the binding.
	 */
	public final String getValue() {
		return this.cachedValue;
	}
	
	/**
	 * Sets the application value represented by the binding.
	 * @param value The new application value represented by the binding.
	 */
	public final void setValue(String value) {
		// Setting a value requires a bound path.
		if (this.path == null) {
			throw new IllegalStateException("The path property for the binding has not been set.");
		}
		// Equal values are skipped, so the state manager and listeners are not notified again.
		if (!StringUtil.equal(value, this.cachedValue)) {
			this.cachedValue = value;
			// The cache is updated before the store, so the echoed change event matches it and
			// raises no second Value event.
			this.stateManager.setValue(this.path, this.cachedValue);
			onPropertyChanged("Value");
		}
	}
	
	
	/**
	 * Registers a callback for changes in any of the properties.
	 * @param handler The lambda to invoke when a property changes.
	 */
	public final void addPropertyChangedEventHandler(EventHandler<PropertyChangedEventArgs> handler) {
		this.propertyChangedHandler.add(handler);
	}

	/**
	 * Unregisters a callback for changes in any of the properties.
	 * @param handler The lambda to no longer be invoked for changes.
	 */
	public final void removePropertyChangedEventHandler(EventHandler<PropertyChangedEventArgs> handler) {
		this.propertyChangedHandler.remove(handler);
	}
	
	
	/**
	 * Defines the event handler for changes of the bound value.
	 */
	private class StateChangedHandler implements EventHandler<ValueChangedEventArgs> {

		@Override
		public void invoke(Object instance, ValueChangedEventArgs args) {
			// Only real changes raise Value, which suppresses echoes of writes made by setValue.
			if (!StringUtil.equal(args.getNewValue(), cachedValue)) {
				cachedValue = args.getNewValue();
				StateBinding.this.onPropertyChanged("Value");
			}
		}
	}




}
