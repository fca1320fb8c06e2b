/**
 * A checked exception whose message constructor also prints the message to standard output.
 */
class ConfigException extends Exception {
    public ConfigException() { }
    public ConfigException(final String message) {
		super(message);
               System.out.println(message);

    }
}
