package calrinor.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

/**
 * This is the default command filter implementation that will remove redundant pings and mouse
 * movements and collapse mouse wheel input events as well as redundant resize requests.
 */
public class DefaultCommandFilter implements CommandFilter {

  /** Control what is filtered out */
  private EnumSet<CommandFilterFlags> commandFilterFlags;

  /**
   * Default constructor. Redundant input events, pings and resize events are filtered by default.
   */
  public DefaultCommandFilter() {
    ArrayList<CommandFilterFlags> flags = new ArrayList<CommandFilterFlags>();

    flags.add(CommandFilterFlags.RedundantInputEvents);
    flags.add(CommandFilterFlags.RedundantPings);
    flags.add(CommandFilterFlags.RedundantResizeEvents);

    commandFilterFlags = EnumSet.copyOf(flags);
  }

  /**
   * Detailed constructor
   * 
   * Supply the {@link EnumSet} with what you would like filtered.
   * 
   * @param filterFlags
   */
  public DefaultCommandFilter(EnumSet<CommandFilterFlags> filterFlags) {
    commandFilterFlags = filterFlags;
  }

  /** @return the set of flags that define this filter's behavior */
  public EnumSet<CommandFilterFlags> getCommandFilterFlags() {
    return commandFilterFlags;
  }

  /**
   * Adjust what is to be filtered
   * 
   * @param flags
   */
  public void setCommandFilterFlags(EnumSet<CommandFilterFlags> flags) {
    commandFilterFlags = flags;
  }

  /**
   * {@inheritDoc}
   * 
   * @see calrinor.util.CommandFilter#filterCommands(java.util.List)
   */
  @Override
  public void filterCommands(List<Element> commands) {
    // An empty list is returned untouched, so no pass runs and nothing is removed.
    if (commands.size() == 0) {
      return;
    }

    // Filter out all but the last ping
    if (commandFilterFlags.contains(CommandFilterFlags.RedundantPings)) {
      boolean hasPing = false;
      // Walks backwards so the first ping seen is the newest; every earlier ping is marked for
      // removal and only the last survives.
      for (int i = commands.size() - 1; i >= 0; i--) {
        Element command = commands.get(i);
        if (StringUtil.equal(XmlUtility.getText(command, "/__Type"), "Ping")) {
          if (hasPing) {
            commands.set(i, NullCommand);
          } else {
            hasPing = true;
          }
        }
      }
    }

    // Remove redundant mouse movements / compress mouse wheel events
    if (commandFilterFlags.contains(CommandFilterFlags.RedundantInputEvents)) {
      int lastIndex = -1;
      String lastEventType = null;
      String lastEventPath = null;
      // Walks forwards so each kept move or wheel event is the newest in a run of same type and
      // same path.
      for (int i = 0; i < commands.size(); i++) {
        Element command = commands.get(i);
        // Pings already marked by the ping pass are skipped without breaking a run.
        if (command == NullCommand)
          continue;
        String commandType = XmlUtility.getText(command, "/__Type");
        if (commandType.equals("InputEvent")) {
          String eventType = XmlUtility.getText(command, "EventType");
          String eventPath = XmlUtility.getText(command, "/Path");
          if (eventType.equals("MouseMove") || eventType.equals("MouseWheel")) {
            if (eventType.equals(lastEventType) && eventPath.equals(lastEventPath)) {
              if (eventType.equals("MouseWheel")) {
                // Wheel deltas are summed into the newer event before the older one is dropped, so
                // no scroll is lost. Example: deltas 1.5 and -0.5 leave one event with delta 1.0.
                // A missing delta counts as 0.
                Double oldDelta = XmlUtility.getTextAs(Double.class, commands.get(lastIndex), "Delta", 0D);
                Double newDelta = XmlUtility.getTextAs(Double.class, command, "Delta", 0D);
                XmlUtility.setText(command, "Delta", (Object) (oldDelta + newDelta));
              }
              // The earlier event of the run is marked; the current one becomes the new survivor.
              commands.set(lastIndex, NullCommand); // flag the duplicate
              // for removal
              lastIndex = i;
            } else {
              lastIndex = i;
              lastEventType = eventType;
              lastEventPath = eventPath;
            }
          } else {
            // Any other input event, such as a click, ends the run so moves on either side of it
            // are never merged.
            lastIndex = -1;
            lastEventType = null;
            lastEventPath = null;
          }
        } else if (!commandType.equals("Ping")) {
          // If its not a ping or an input event then treat the non-null
          // command as a separator and break the mouse movement window.
          lastIndex = -1;
          lastEventType = null;
          lastEventPath = null;
        }
      }
    }

    // Remove redundant resize events
    if (commandFilterFlags.contains(CommandFilterFlags.RedundantResizeEvents)) {
      Map<String, Boolean> resizeViewMap = null;
      // Walks backwards so the last resize per view is kept and earlier ones for the same view are
      // marked.
      for (int i = commands.size() - 1; i >= 0; i--) {
        Element command = commands.get(i);
        String commandType = XmlUtility.getTextAs(String.class, command, "/__Type", "");
        if (commandType.equals("ResizeView")) {
          String viewName = XmlUtility.getText(command, "/Path");
          // Resizes without a view path are never collapsed.
          if (StringUtil.isNullOrEmpty(viewName)) {
            continue;
          }
          if (resizeViewMap == null) {
            resizeViewMap = new HashMap<String, Boolean>();
          }
          if (resizeViewMap.containsKey(viewName)) {
            // This resize is redundant
            commands.set(i, NullCommand);
          } else {
            // Found the last resize for this view
            resizeViewMap.put(viewName, true);
          }
        }
      }
    }

    // Marked entries are removed only at the end so the indexes used by the passes stay valid.
    while (commands.remove(NullCommand)) {
    }
  }
}
