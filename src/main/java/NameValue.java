/**
 * Pairs a name given at construction with a value that can be set later.
 */
final class NameValue {
	private String name;
	private String value;
	
	/**
	 * The value stays null until setValue is called.
	 */
	public NameValue(String name) {
		this.name = name;
	}
	
	protected final void setValue(String value) {
		this.value = value;
	}
	public final String getName() {
		return name;
	}
	public final String getValue() {
		return value;
	}
	
}
