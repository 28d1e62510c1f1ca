/**
 * Holds one public, mutable text value in a class that cannot be subclassed.
 */
public final class Caption 
{

	/**
	 * Starts as null until a caller assigns it.
	 */
	public String text;
}
