/*
 * Wraps a JDOM document rooted at an "ApplicationState" VersionedElement and reads and writes it
 * by path through XmlUtility. Each write (modify, insert, remove, merge, initialize) first changes
 * the tree, then updates versions, then raises XmlChangedEventArgs through the changed multicast
 * handler, so subscribers always see the tree after the change. getTree returns clones, so callers
 * cannot alter the state through them; getRoot and getElement hand out live elements. The class
 * does no synchronization of its own.
 */
package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;

/**
 * The XmlState class is a wrapper for an XML document that contains common
 * functionality and some extended functionality for the state tree.
 * 
 */
public class XmlState
{
    /**
     * Replaced wholesale by initialize, so an element taken from getRoot before that call belongs
     * to the discarded tree.
     */
    private Document xml;

    /**
     * Receives every change event; setTree may empty it temporarily and then restore it.
     */
    private final MultiCastEventHandler<EventHandler<XmlChangedEventArgs>, XmlChangedEventArgs> changed;

    public XmlState()
    {
        xml = new Document(new VersionedElement("ApplicationState"));
        // Gives the new root its first version so getVersion has a value before any write.
        XmlUtility.updateVersion(xml.getRootElement());
        changed = new MultiCastEventHandler<EventHandler<XmlChangedEventArgs>, XmlChangedEventArgs>();
    }

    @Override
    public String toString()
    {
        return XmlUtility.format(xml.getRootElement());
    }

    public void addXMLChangedEventHandler(EventHandler<XmlChangedEventArgs> handler)
    {
        changed.add(handler);
    }

    public void removeXMLChangedEventHandler(EventHandler<XmlChangedEventArgs> handler)
    {
        changed.remove(handler);
    }

    public Element getRoot()
    {
        return xml.getRootElement();
    }

    public long getVersion()
    {
        return XmlUtility.getVersion(xml.getRootElement());
    }

    public String getValue(String path)
    {
        return XmlUtility.getText(xml.getRootElement(), path);
    }

    /**
     * Converts the value to text and routes it through modify, so an unchanged value fires no
     * event.
     */
    public void setValue(String path, Object value)
    {
        modify(path, XmlUtility.toString(value));
    }

    public <T> T getValueAs(Class<T> cls, String path)
    {
        return XmlUtility.getTextAs(cls, xml.getRootElement(), path);
    }

    public <T> T getValueAs(Class<T> cls, String path, T defaultValue)
    {
        return XmlUtility.getTextAs(cls, xml.getRootElement(), path, defaultValue);
    }

    public Element getTree(String path)
    {
        // Returns a copy, so edits to the result never reach the state; the third argument is the
        // allowCreate flag of the overload below, here fixed to true.
        return (Element)XmlUtility.resolvePath(xml.getRootElement(), path, true, false).clone();
    }

    public Element getTree(String path, boolean allowCreate)
    {
        Element node = XmlUtility.resolvePath(xml.getRootElement(), path, allowCreate, false);
        // Without creation an absent path resolves to null, which is returned as is rather than
        // cloned.
        return (Element)(node == null ? null : node.clone());
    }

    public void setTree(String path, Element tree, boolean fireClientNotification)
    {
        List<EventHandler<XmlChangedEventArgs>> handlers = null;

        if (!fireClientNotification)
        {
            // do set operation without firing client-side notification. To do
            // so, temporarily
            // detach client-side handlers.
            handlers = changed.getInvocationList();
            // Every subscriber is detached here, not only client ones, because the list holds
            // whatever was added.
            changed.removeAll();
        }
        // The captured list is re-added even if the change throws.
        try
        {
            setTreeImplementation(path, tree);
        }
        finally
        {
            // handlers is only set when this same flag was false above, so it is never null here.
            if (!fireClientNotification)
                changed.addAll(handlers); // re-attach client-side handlers
        }
    }

    public void setTree(String path, Element tree)
    {
        setTree(path, tree, true);
    }

    public void deleteTree(String path)
    {
        // A null tree is routed by setTreeImplementation to remove.
        setTree(path, null, true);
    }

    private void setTreeImplementation(String path, Element tree)
    {
        if (tree == null)
        {
            remove(path);
        }
        else
        {
            insert(path, tree);
        }
    }

    Element getElement(String path)
    {
        // Unlike getTree, this hands back the live element, not a clone.
        return XmlUtility.resolvePath(xml.getRootElement(), path);
    }

    Element getElement(String path, boolean allowCreate)
    {
        return XmlUtility.resolvePath(xml.getRootElement(), path, allowCreate);
    }

    public void clear()
    {
        // Removing "/" resolves to the root, which remove empties rather than detaches, firing one
        // Deletion event at "/".
        remove("/");
    }

    private void merge(Element diffScript, Element parent, String parentPath)
    {
        if (parent == null)
        {
            throw new IllegalArgumentException("parent cannot be null");
        }

        if (parentPath == null)
        {
            throw new IllegalArgumentException("parentPath cannot be null");
        }

        if (diffScript == null)
        {
            throw new IllegalArgumentException("diffScript cannot be null");
        }
        if (!diffScript.getName().equals("DiffScript"))
        {
            throw new IllegalArgumentException("Invalid DiffScript XML.");
        }

        // Events are collected during the merge and fired only after mergeInPlace returns, so a
        // failure inside it fires none.
        List<XmlChangedEventArgs> changeSet = new ArrayList<XmlChangedEventArgs>();
    
        // Merge in place.
        XmlDifference.mergeInPlace(parent, diffScript, changeSet);

        // Change the paths into our state paths and deliver the change
        // notifications.
        for (XmlChangedEventArgs e : changeSet)
        {
            // Make path absolute.
            if (!e.getPath().equals("/"))
            {
                // The diff reports paths relative to parent; for example parentPath "/A" and "/B"
                // give "/A/B".
                e.setPath(parentPath + e.getPath());
            }
            else
            {
                e.setPath(parentPath);
            }

            // Happens when parentPath is "" and the change was at "/", as in the public merge.
            if (e.getPath().length() == 0)
            {
                e.setPath("/");
            }

            changed.invoke(this, e);
        }
    }

    public void merge(Element diffScript)
    {
        merge(diffScript, this.xml.getRootElement(), "");
    }

    public Element difference(Element other, long versionThreshold)
    {
        if (other == null)
        {
            throw new IllegalArgumentException("other cannot be null");
        }
        return XmlDifference.difference(this.xml.getRootElement(), other, versionThreshold);
    }

    public void initialize(Element state)
    {
        if (state == null)
        {
            throw new IllegalArgumentException("state cannot be null");
        }

        // Cloning the input keeps the caller's element out of the state tree.
        xml = new Document(VersionedElement.cloneFrom(state));
        // Update all versions to the root version.
        long version = XmlUtility.updateVersion(xml.getRootElement());
        // Stamps every descendant with the root's new version, so the whole tree carries a single
        // version.
        XmlUtility.setVersionRecursive(xml.getRootElement(), version);
        XmlUtility.addTypelessNamespace(xml.getRootElement());

        // Fire the change event for the state.
        XmlChangedEventArgs args = new XmlChangedEventArgs(
                xml.getRootElement(),
                "/", 
                false, 
                XmlUtility.getText(xml.getRootElement()), 
                XmlChangeType.Insertion
        );
        // The whole new tree is announced as one Insertion at "/", not one event per node.
        changed.invoke(this, args);
    }

    public void remove(String path)
    {
        String s = XmlUtility.normalizePath(path);
        // No creation here; a missing path gives null, and the Deletion event below still fires,
        // with a null element.
        Element child = XmlUtility.resolvePath(xml.getRootElement(), s, false, true);

        if (child != null)
        {
            // The root cannot be detached from the document, so it is emptied instead and keeps
            // its attributes.
            if (child != xml.getRootElement())
            {
                Element parent = child.getParentElement();
                if (parent != null) 
                {
                    // The parent's version rises because its child list changes.
                    XmlUtility.updateVersion(parent);
                }
                child.detach();
                // Clearing the reference makes the event for a detached node carry a null element;
                // only the root case carries the element.
                child = null;
            }
            else
            {
                xml.getRootElement().removeContent();
                XmlUtility.updateVersion(xml.getRootElement());
            }
        }

        XmlChangedEventArgs args = new XmlChangedEventArgs(child, s, false, null, XmlChangeType.Deletion);
        changed.invoke(this, args);
    }

    public void insert(String path, Element node)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("node cannot be null");
        }

        String s = XmlUtility.normalizePath(path);
        // Creates any missing steps, so the target element keeps its place and name even though
        // its content is replaced.
        Element child = XmlUtility.resolvePath(xml.getRootElement(), s, true, true);
        // Working on a VersionedElement clone means the caller's node is never attached to the
        // state tree.
        Element element = VersionedElement.cloneFrom(node);
        // Copy the attributes manually.
        ArrayList attrsCopy = new ArrayList();
        for (Attribute attr : (List<Attribute>) element.getAttributes())
        {
            attrsCopy.add(VersionedAttribute.cloneFrom(attr));
        }
        child.setAttributes(attrsCopy);
        child.removeContent();
        // removeContent detaches the clone's children so they can be attached here, since JDOM
        // rejects content that still has a parent.
        child.setContent(element.removeContent());

        long version = XmlUtility.updateVersion(child);
        // The inserted subtree takes the target's new version throughout.
        XmlUtility.setVersionRecursive(child, version);

        XmlChangedEventArgs args = new XmlChangedEventArgs(child, s, false, XmlUtility.getText(child), XmlChangeType.Insertion);
        changed.invoke(this, args);
    }

    public void modify(String path, String value)
    {
        String s = XmlUtility.normalizePath(path);
        Element child = XmlUtility.resolvePath(xml.getRootElement(), s, true, true);

        // Writing "5" where the text is already "5" changes nothing: no version bump and no event.
        if (!StringUtil.equal(XmlUtility.getText(child), value))
        {
            XmlUtility.replaceText(child, value);
            // Only this element's version rises; ancestors are left as they are.
            XmlUtility.updateVersion(child);

            XmlChangedEventArgs args = new XmlChangedEventArgs(child, s, false, XmlUtility.getText(child), XmlChangeType.ValueModification);
            changed.invoke(this, args);
        }
    }
}
