package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;

/**
 * Represents a tool used for acetate drawing
 */
public interface AcetateTool
{

  /**
   * Gets the markup type associated with this tool
   * @return The markup type of this tool
   */
  public String getMarkupType();

  /**
   * Gets a value indicating whether this tool is deactivated immediately after it has been activated.
   * @return True if this tool is deactivated immediately after activation, otherwise false.
   */
  public boolean isOneShot();

  /**
   * Gets a value indicating whether this tool is mutually exclusive to other tools
   * @return True if mutually exclusive, otherwise false
   */
  public boolean isMutuallyExclusive();

  /**
   * Cancel any pending actions initiated by this tool
   */
  public void cancelMode();

  /**
   * Activates the tool
   * @param view The view to activate the tool on
   */
  public void activate(final ViewProxy view);

  /**
   * Deactivates the tool
   * @param view The attached view
   */
  public void deactivate(final ViewProxy view);

  /**
   * Draws the specified markup into the collaboration layer's acetate image
   * @param collaborationlayer The layer where the markup should be drawn
   * @param sessionId The id of the session that generated the instance
   * @param instanceId The instance ID of the markup
   * @param markup The markup
   * @param defaultColor The markup's default color
   */
  public void draw(final CollaborationLayer collaborationlayer, final UUID sessionId, final UUID instanceId, final Element markup, final CalriNorColor defaultColor);
}
