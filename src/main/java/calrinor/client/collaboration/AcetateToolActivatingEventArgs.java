package calrinor.client.collaboration;

import calrinor.event.EventArgs;

/**
 * Provides arguments for the AcetateToolActivatingEvent
 */
public class AcetateToolActivatingEventArgs implements EventArgs
{
  private final AcetateTool tool;
  /**
   * Starts true, so activation proceeds unless some activating handler sets it to false; one
   * handler can override another.
   */
  private boolean allowActivation;

  /**
   * Create new args for the AcetateToolActivating event
   * @param tool The tool being activated
   */
  public AcetateToolActivatingEventArgs(final AcetateTool tool)
  {
    // Null is rejected here so that handlers can call getTool() without a null check.
    if (null == tool)
    {
      throw new IllegalArgumentException("tool cannot be null");
    }

    this.tool = tool;
    this.allowActivation = true;
  }

  /**
   * Gets the tool being activated
   * @return The tool being activated
   */
  public AcetateTool getTool()
  {
    return this.tool;
  }

  /**
   * Gets a value indicating whether the activation is allowed
   * @return True to allow the tool to be activated; otherwise false.
   */
  public boolean getAllowActivation()
  {
    return this.allowActivation;
  }

  /**
   * Sets a value indicating whether the tool can be activated
   * @param allow True to allow the tool to be activated; otherwise false.
   */
  public void setAllowActivation(final boolean allow)
  {
    this.allowActivation = allow;
  }
}
