package calrinor.client.collaboration;

import calrinor.event.EventArgs;

/**
 * Provides arguments for the toolRegistered, toolUnregistered, toolActivated and toolDeactivated
 * events of the AcetateToolset
 */
public class AcetateToolEventArgs implements EventArgs
{
  private final AcetateTool tool;

  /**
   * Create new args for an acetate tool event
   * @param tool The tool the event is about
   */
  public AcetateToolEventArgs(final AcetateTool tool)
  {
    // The tool reference is stored as given; a null tool is not rejected.
    this.tool = tool;
  }
}
