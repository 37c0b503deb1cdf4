/*
 * Sends a Delete service request to a share URI; getXml returns whatever response element setXml
 * last stored, initially null.
 */
package calrinor.client;

import java.net.URI;

import org.jdom.Element;

public class DeleteAppShare extends ServiceRequest
{
	public DeleteAppShare(URI shareUri)
	{
		super(shareUri, ServiceRequestMethod.Delete);
	}

	private Element response;

	@Override
	public Element getXml()
	{
		return response;
	}

	@Override
	public void setXml(Element xml)
	{
		this.response = xml;
	}
}
