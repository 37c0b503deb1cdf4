package calrinor.xml;

import java.util.UUID;

import org.jdom.Element;

/**
 * The delegate for the command methods that can get executed on the state store.
 * <para>
 * Command methods are a convenient way to make modifications to the xml state
 * </para>
 */
public interface CommandHandler
{
    /**
     * Executes the command method.
     *
     * @param eventId     The GUID that identifies the event / command from the client-side viewport.
     * @param action      The xml representation of the command method.
     * @param eventXml    The xml representation of the command method arguments.
     */
    void invoke(UUID eventId, Element action, Element eventXml);
}
