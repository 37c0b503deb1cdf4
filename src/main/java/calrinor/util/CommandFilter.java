package calrinor.util;

import java.util.List;

import org.jdom.Element;

/**
 * Filters the batch of commands about to be sent to the server, for example to drop redundant
 * ones.
 */
public interface CommandFilter {

  /**
   * A placeholder command. Queuing it wakes the request loop without adding a real command, and a
   * filter marks the entries it drops with it before removing them. It is compared by identity.
   */
  Element NullCommand = new Element("NullCommand");

  /**
   * Filters the commands in place; the list is sent as it is left.
   *
   * @param commands the queued commands, in sending order
   */
  void filterCommands(List<Element> commands);
}
