/*
 * Clears the attached view's acetate markup when activated and draws nothing itself;
 * AcetateToolset deactivates it right after activation.
 */
package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;

/**
 * Tool used to clear the acetate markup of the attached view
 */
public class ClearMarkupTool extends AcetateToolBase
{
  @Override
  public void draw(final CollaborationLayer collaborationlayer, final UUID sessionId, final UUID instanceId, final Element markup, final CalriNorColor defaultColor)
  {
    // No-op
  }

  @Override
  public boolean isMutuallyExclusive()
  {
    return false;
  }

  @Override
  public boolean isOneShot()
  {
    // One-shot tools cannot be set as the toolset's default tool.
    return true;
  }

  @Override
  public String getMarkupType()
  {
    return "ClearMarkup";
  }

  @Override
  protected void onActivated()
  {
    // Runs only if the manager is initialized and the view connected at activation; otherwise the
    // toolset's immediate deactivation means no clear happens.
    this.getCollaborationManager().removeAcetateMarkup(this.getViewName());
  }
}
