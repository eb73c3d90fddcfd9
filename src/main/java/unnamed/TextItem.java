/*
 * Plain holder of a text plus parallel option and value arrays.
 */
package unnamed;

public final class TextItem extends Item
{
	public String text;
    public String options[];
    public int values[];
}
