/*
 * Pairs a key with a value, plus an underlined flag that starts false.
 */
package unnamed;

public class Token
{
    public String key = null;
    public String value = null;
    public boolean underlined = false;

    public Token(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
