// Stand-in for React Native's JavaScript side: a script command other stand-ins add to the host.
package host;

/**
 * Runs one script line whose first word is the key the handler is registered under
 * ({@link Host#register}). {@code rest} is the line after that word, trimmed; use
 * {@link Host#parseJson(String)} for its JSON values.
 */
public interface CommandHandler {
    void handle(Host host, String rest) throws Exception;
}
