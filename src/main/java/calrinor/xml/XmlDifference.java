package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

import calrinor.util.StringUtil;

/**
 * This class is provides utility methods that generate and apply diff scripts used exclusively for XML.
 * Consider the following two XML strings:
 * <ul>
 * <li>XML1: {@code <Test><Foo>Bar</Foo></Test>}
 * <li>XML2: {@code <Test><FooBar>Bar</FooBar></Test>}
 * </ul>
 * A typical diff script would be {@code <Diff><Type>Modified</Type><Path>/Test/Foo</Path>
 * <Value>FooBar</Value></Diff>}
 *
 * Note: Methods that do not specify "InPlace" will produce an object which is a clone of the original element containing the requested changes.
 */
public class XmlDifference {
  
  private XmlDifference() {
    // constructor disabled
  }

  /**
   * Generate a diff script describing how to transform <paramref name="oldXml"/>
   * to <paramref name="newXml"/>.
   * @param newXml New {@link Element}.
   * @param oldXml Old {@link Element}.
   * @param versionThreshold Ignore nodes with a version less than or equal to this value.
   * @return The diff script.
   * @see #mergeInPlace(Element, Element, List)
   */
  public static Element difference(
      Element newXml, Element oldXml, long versionThreshold) {
    if (newXml == null) {
      throw new IllegalArgumentException("newXml cannot be null");
    }
    if (oldXml == null) {
      throw new IllegalArgumentException("oldXml cannot be null");
    }
    Element diffScript = new Element("DiffScript");
    // Diffing starts at "/" so child paths come out as "/Name" or "/#0".
    diff("/", newXml, oldXml, diffScript, versionThreshold);
    return diffScript;
  }
  
  /**
   * Run a diff script which transforms <paramref name="oldXml"/> and return a new element instance with 
   * changes applied as described by the <paramref name="diffScript"/> diff script.
   * <p>
   * Each change will be optionally noted on the 
   * <paramref name="changeSet"/> list for reference.
   * @param oldXml The element to apply change(s) onto.
   * @param diffScript The set of changes which should be applied to the <paramref name="oldXml"/> instance.
   * @param changeSet The set of changes which were applied with this call.
   * @return A new Element which represents <paramref name="oldXml"/> with the set of changes applied as found in <paramref name="diffScript"/>.
   * @see #mergeInPlace(Element, Element, List)
   */
  public static Element merge(Element oldXml,
      Element diffScript, List<XmlChangedEventArgs> changeSet) {
    if (oldXml == null) {
      throw new IllegalArgumentException("oldXml cannot be null.");
    }
    if (diffScript == null) {
      throw new IllegalArgumentException("diffScript cannot be null.");
    }
    if (!diffScript.getName().equals("DiffScript")) {
      throw new IllegalArgumentException("Invalid DiffScript XML.");
    }
    // Work is done on a clone so oldXml stays untouched even if a later Diff throws part way
    // through.
    Element newXml = (Element)oldXml.clone();
    // Diffs are applied in document order; a later Diff may depend on nodes inserted or removed by
    // an earlier one.
    for (Object diff : diffScript.getChildren("Diff")) {
      applyDiff(newXml, (Element)diff, changeSet);
    }
    return newXml;
  }

  /**
   * Run a diff script which transforms <paramref name="xml"/> in-place and note changes in <paramref name="changeSet"/>.
   * @param xml The element to apply change(s) onto.
   * @param diffScript The set of changes which should be applied.
   * @param changeSet The set of changes which were applied with this call.
   * @see #merge(Element, Element, List)
   */
  public static void mergeInPlace(Element xml,
      Element diffScript, List<XmlChangedEventArgs> changeSet) {
    if (xml == null) {
      throw new IllegalArgumentException("xml cannot be null.");
    }
    if (diffScript == null) {
      throw new IllegalArgumentException("diffScript cannot be null.");
    }
    if (!diffScript.getName().equals("DiffScript")) {
      throw new IllegalArgumentException("Invalid DiffScript XML.");
    }
    // If a Diff throws, the Diffs before it stay applied to xml, leaving it partly changed.
    for (Object diff : diffScript.getChildren("Diff")) {
      applyDiff(xml, (Element)diff, changeSet);
    }
  }

  private static void applyDiff(Element xml, Element diff,
      List<XmlChangedEventArgs> changeSet) {
    Element xType = diff.getChild("Type");
    if (xType == null) {
      throw new IllegalArgumentException("Missing Type element in diff XML.");
    }
    String type = xType.getTextTrim();
    // Type is checked up front so an unknown value fails before any path is resolved or the tree
    // is touched.
    if (!(type.equals("Modified") || type.equals("Inserted") ||
        type.equals("Removed"))) {
      throw new IllegalArgumentException(
          "Invalid Type value '" + type + "' in diff XML.");
    }

    Element xPath = diff.getChild("Path");
    if (xPath == null) {
      throw new IllegalArgumentException("Missing Path element in diff XML.");
    }
    String path = XmlUtility.normalizePath(xPath.getTextTrim());
    // A path that normalizes to empty is treated as the root.
    if (StringUtil.isNullOrEmpty(path))
      path = "/";

    Element xValue = diff.getChild("Value");

    if (type.equals("Modified")) {

      if (xValue == null) {
        throw new IllegalArgumentException("Missing Value element in diff XML.");
      }

      if (isAttribute(diff)) {
        ParentChild result = XmlUtility.resolveParent(xml, path, false);
        if (result.parent == null) {
          throw new IllegalArgumentException(
              "Unable to resolve diff parent path '" + result.parentPath + "'.");
        }
        String newValue = xValue.getText();
        Attribute attr = result.parent.getAttribute(result.childName);
        if (attr == null) {
          throw new IllegalArgumentException(
              "Unable to resolve diff path '" + path + "'.");
        }
        attr.setValue(newValue);
        if (changeSet != null) {
          changeSet.add(new XmlChangedEventArgs(attr, path, true,
              newValue, XmlChangeType.ValueModification));
        }
        if (result.parent instanceof XmlVersionable) {
          XmlUtility.updateVersion(result.parent);
        }
      }

      else {
        // The Value is copied so the diff script's own nodes are never moved into the target tree.
        xValue = VersionedElement.cloneFrom(xValue);
        // Passing true to resolvePath lets a modification reach a path that does not exist yet.
        Element toModify = XmlUtility.resolvePath(xml, path, true);
        if (toModify == null) {
          throw new IllegalArgumentException(
              "Unable to resolve diff path '" + path + "'.");
        }
        XmlChangeType changeType = XmlChangeType.ValueModification;
        // A Value with only text replaces the text; one with children or attributes replaces the
        // whole content and is reported as an Insertion.
        if ((xValue.getChildren().size() == 0) && (xValue.getAttributes().size() == 0)) {
          XmlUtility.replaceText(toModify, xValue.getText());
        }
        else {
          changeType = XmlChangeType.Insertion;
          List attrs = new ArrayList(xValue.getAttributes());
          for (Object attr : attrs) {
            xValue.removeAttribute((Attribute)attr);
          }
          toModify.setAttributes(attrs);
          toModify.setContent(xValue.removeContent());
        }
        if (toModify instanceof XmlVersionable) {
          long version = XmlUtility.updateVersion(toModify);
          // The new version is pushed down to every descendant so the whole subtree outranks
          // earlier thresholds.
          XmlUtility.setVersionRecursive(toModify, version);
        }
        if (changeSet != null) {
          String newValue = XmlUtility.getText(toModify);
          changeSet.add(new XmlChangedEventArgs(toModify, path, false, newValue, changeType));
        }
      }
    }

    else if (type.equals("Removed")) {

      ParentChild result = XmlUtility.resolveParent(xml, path, false);

      if (isAttribute(diff)) {
        Attribute attr = result.parent.getAttribute(result.childName);
        // A plain OrderedChildName lookup falls back to the typeless namespace, where
        // setOrderedChildName stores it.
        if (attr == null && result.childName.equals("OrderedChildName")) {
          attr = result.parent.getAttribute(result.childName,
              XmlUtility.TypelessNamespace);
        }
        if (attr == null) {
          throw new IllegalArgumentException(
              String.format("Unable to resolve attribute %s for removal with path %s",
                  result.childName, path));
        }
        result.parent.removeAttribute(attr);
        if (changeSet != null) {
          changeSet.add(new XmlChangedEventArgs(attr, path, true, null, XmlChangeType.Deletion));
        }
        if (result.parent instanceof XmlVersionable) {
          XmlUtility.updateVersion(result.parent);
        }
      }
      else if ((result.parent == xml) && result.childName.equals("/")) {
        xml.setAttributes(null);
        xml.removeContent();
        if (xml instanceof XmlVersionable) {
          XmlUtility.updateVersion(xml);
        }
        if (changeSet != null) {
          changeSet.add(new XmlChangedEventArgs(xml, "/", false, null, XmlChangeType.Deletion));
        }
      }
      else if (result.parent != null) {
        // The list is copied before detaching so the live child list is not changed while indexed.
        List children = new ArrayList(result.parent.getChildren(result.childName));
        // An ordinal past the end is skipped silently, so removing an already removed ordered
        // child is a no-op.
        if (result.ordinal < children.size()) {
          ((Element)children.get(result.ordinal)).detach();
          if (result.parent instanceof XmlVersionable) {
            XmlUtility.updateVersion(result.parent);
          }
          if (changeSet != null) {
            // The event holds no element because the removed node is already detached.
            changeSet.add(new XmlChangedEventArgs(null, path, false, null, XmlChangeType.Deletion));
          }
        }
      }

    }

    else if (type.equals("Inserted")) {

      if (xValue == null) {
        throw new IllegalArgumentException("Missing Value element in diff XML.");
      }

      if (isAttribute(diff)) {
        ParentChild result = XmlUtility.resolveParent(xml, path, false);
        if (result.parent == null) {
          throw new IllegalArgumentException(
              "Unable to resolve diff parent path '" + result.parentPath + "'.");
        }
        String attrValue = xValue.getText();
        // namespace declarations are not inserted as attributes
        if (!result.childName.startsWith("xmlns")) {
          // The typeless OrderedChildName is stored through setOrderedChildName rather than as a
          // plain attribute.
          if (result.childName.equals("typeless:OrderedChildName")) {
            XmlUtility.setOrderedChildName(result.parent, attrValue);
            if (changeSet != null) {
              Attribute attribute = result.parent
                  .getAttribute("OrderedChildName", XmlUtility.TypelessNamespace);
              changeSet.add(new XmlChangedEventArgs(attribute, path, true, attrValue, XmlChangeType.Insertion));
            }
            if (result.parent instanceof XmlVersionable) {
              XmlUtility.updateVersion(result.parent);
            }
          }
          else {
            VersionedAttribute attr = new VersionedAttribute(result.childName, attrValue);
            result.parent.setAttribute(attr);
            if (changeSet != null) {
              changeSet.add(new XmlChangedEventArgs(attr, path, true, attrValue, XmlChangeType.Insertion));
            }
            if (result.parent instanceof XmlVersionable) {
              XmlUtility.updateVersion(result.parent);
            }
          }
        }
      }

      else {
        Element toInsert = XmlUtility.resolvePath(xml, path, true);
        if (toInsert == null) {
          throw new IllegalArgumentException("Unable to resolve diff path '" + path + "'.");
        }

        // Make sure we copy the item to be inserted. Otherwise,
        // subsequent modifications to the Xml nodes begin to bleed through
        xValue = VersionedElement.cloneFrom(xValue);

        // Attributes are detached from the clone before being set on the target, since an
        // attribute can have only one parent element.
        for (Object attr : new ArrayList(xValue.getAttributes())) {
          Attribute attribute = (Attribute)attr;
          xValue.removeAttribute(attribute);
          toInsert.setAttribute(attribute);
        }
        // Insertion replaces the target's whole content rather than appending to it.
        toInsert.setContent(xValue.removeContent());

        if (toInsert instanceof XmlVersionable) {
          long version = XmlUtility.updateVersion(toInsert);
          XmlUtility.setVersionRecursive(toInsert, version);
        }
        if (changeSet != null) {
          String newValue = XmlUtility.getText(toInsert);
          changeSet.add(new XmlChangedEventArgs(toInsert, path, false, newValue, XmlChangeType.Insertion));
        }
      }

    }

    else {
      throw new IllegalArgumentException(
          "Invalid Type value '" + type + "' in diff XML.");
    }
  }

  private static void diff(String path, Element newXml, Element oldXml, Element diffScript, long versionThreshold) {
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("Path cannot be null or empty.");
    }

    // If the version of this node is <= to the version threshold,
    // then everything under this node must be the same (as per
    // the contract of VersionThreshold), so don't bother diffing
    // anything below this point.    
    if (XmlUtility.getVersion(newXml) > versionThreshold) {
      // A trailing slash is added so child names can be appended directly, turning "/Root" into
      // "/Root/".
      if (path.charAt(path.length() - 1) != '/') {
        path += "/";
      }

      // Value, attributes and then children are diffed, so a node's own changes come before its
      // descendants' in the script.
      diffValue(path, newXml, oldXml, diffScript);
      diffAttributes(path, newXml, oldXml, diffScript);
      diffElements(path, newXml, oldXml, diffScript, versionThreshold);
    }
  }

  private static void diffAttributes(
      String path, Element newXml, Element oldXml, Element diffScript) {
    // An ordered child name held only by inference on the old tree is copied onto the new one so
    // both sides use the same ordering rule.
    if ((XmlUtility.getOrderedChildName(oldXml) != null)
        && !XmlUtility.hasOrderedChildAttribute(oldXml)
        && (XmlUtility.getOrderedChildName(newXml) == null)) {
      XmlUtility.setOrderedChildName(newXml, XmlUtility.getOrderedChildName(oldXml));
    }

    List oldAttrs = oldXml.getAttributes();
    for (Object oldAttr : oldAttrs) {
      String name = ((Attribute)oldAttr).getName();
      Namespace namespace = ((Attribute)oldAttr).getNamespace();
      Attribute newAttr = newXml.getAttribute(name, namespace);
      // Attributes are matched by name and namespace; one missing from the new side becomes a
      // removal.
      if (newAttr == null) {
        appendRemoveDiff(path + name, true, diffScript);
      }
    }

    List newAttrs = newXml.getAttributes();
    for (Object attr : newAttrs) {
      Attribute newAttr = (Attribute)attr;
      String name = newAttr.getName();
      Namespace namespace = newAttr.getNamespace();
      Attribute oldAttr = oldXml.getAttribute(name, namespace);
      if (oldAttr == null) {
        Element elem = new Element("AttributeNode");
        elem.setText(newAttr.getValue());
        String prefix = newAttr.getNamespacePrefix();
        // A namespace prefix is kept in the inserted path, so a prefixed attribute is written as
        // "prefix:name".
        if (StringUtil.isNullOrEmpty(prefix)) {
          appendInsertDiff(path+newAttr.getName(), true, elem, diffScript);
        }
        else {
          appendInsertDiff(path+prefix+":"+newAttr.getName(), true, elem, diffScript);
        }
      }
      else {
        // Modified attributes use the bare name without a prefix, unlike insertions.
        if (!newAttr.getValue().equals(oldAttr.getValue())) {
          appendModifyDiff(path+newAttr.getName(), true, newAttr.getValue(), diffScript);
        }
      }
    }
  }

  private static void diffValue(
      String path, Element newXml, Element oldXml, Element diffScript) {
    String newText = XmlUtility.getText(newXml);
    String oldText = XmlUtility.getText(oldXml);
    // Any text difference, including text becoming empty, is written as a Modified diff; empty new
    // text is sent as null.
    if (!newText.equals(oldText)) {
      if (!StringUtil.isNullOrEmpty(newText)) {
        appendModifyDiff(path, false, newText, diffScript);
      }
      else {
        appendModifyDiff(path, false, null, diffScript);
      }
    }
  }

  /**
   * Diff child nodes while taking the Ordered/Named semantics of XML into
   * consideration. For Ordered children, we only support mods at the end
   * of the list.
   */
  private static void diffElements(String path,
      Element newXml, Element oldXml, Element diffScript, long versionThreshold) {
    String orderedName = XmlUtility.getOrderedChildName(newXml);
    String orderedName2 = XmlUtility.getOrderedChildName(oldXml);

    // If any of these xmls do not have objects under this content property,
    // XmlUtility.GetOrderedChildName will return null. We don't know if the
    // content property should have ordered or named children.

    if (!StringUtil.equal(orderedName, orderedName2)) {
      // Only one side knowing the ordered name is accepted, using the known one; two different
      // names cannot be reconciled.
      if (orderedName == null) {
        orderedName = orderedName2;
      }
      else {
        if (orderedName2 != null) {
          throw new IllegalArgumentException(
              "Cannot reconcile ordered child names '" + orderedName + "' and '" +
                  orderedName2 + "'.");
        }
      }
    }

    diffOrderedChildren(path, newXml, oldXml, orderedName, diffScript, versionThreshold);
    diffNamedChildren(path, newXml, oldXml, orderedName, diffScript, versionThreshold);
  }

  private static void diffOrderedChildren(
      String path, Element newXml, Element oldXml, String orderedName, Element diffScript, long versionThreshold) {
    List<Element> newChildren = XmlUtility.getOrderedChildren(newXml, orderedName);
    int aCount = (newChildren == null) ? 0 : newChildren.size();
    List<Element> oldChildren = XmlUtility.getOrderedChildren(oldXml, orderedName);
    int bCount = (oldChildren == null) ? 0 : oldChildren.size();

    // The only changes supported to ordered children are add/remove at
    // the end of the list

    int orderedDifference = bCount - aCount;
    String childPath;
    // Extra old children are removed from the highest index down so each removal leaves the lower
    // ordinals valid. With 5 old and 3 new, #4 then #3 are removed.
    if (orderedDifference > 0) {
      for (int i = bCount - 1; i >= aCount; i--) {
        childPath = String.format("%1$s#%2$s", path, i);
        appendRemoveDiff(childPath, false, diffScript);
      }
    }
    else if (orderedDifference < 0) {
      // Extra new children are inserted in rising order, so with 3 old and 5 new, #3 then #4 are
      // appended.
      for (int i = bCount; i < aCount; i++) {
        childPath = String.format("%1$s#%2$s", path, i);
        appendInsertDiff(childPath, false, newChildren.get(i), diffScript);
      }
    }

    // Only the shared prefix is diffed index by index; a reorder in the middle shows up as deep
    // changes, not moves.
    int count = Math.min(aCount, bCount);
    for (int i = 0; i < count; i++) {
      childPath = String.format("%1$s#%2$s", path, i);
      diff(childPath, newChildren.get(i), oldChildren.get(i), diffScript, versionThreshold);
    }
  }

  private static void diffNamedChildren(
      String path, Element newXml, Element oldXml, String orderedName, Element diffScript, long versionThreshold) {
    List newChildren = newXml.getChildren();
    List oldChildren = oldXml.getChildren();
    int i;
    String childName;

    for (i = 0; i < oldChildren.size(); i++) {
      Element child = (Element)oldChildren.get(i);
      childName = child.getQualifiedName();

      // Named children are matched by qualified name with getChild, so only the first child of
      // each name is compared; ordered children are left to diffOrderedChildren.
      if (!childName.equals(orderedName) && (newXml.getChild(childName) == null)) {
        appendRemoveDiff(path + childName, false, diffScript);
      }
    }

    for (i = 0; i < newChildren.size(); i++) {
      Element child = (Element)newChildren.get(i);
      childName = child.getQualifiedName();

      if (!childName.equals(orderedName)) {
        Element bChild = oldXml.getChild(childName);
        if (bChild != null) {
          String childPath = path + childName;
          diff(childPath, child, bChild, diffScript, versionThreshold);
        }
        else {
          appendInsertDiff(path + childName, false, child, diffScript);
        }
      }
    }
  }

  /**
   * Append a "Modified" diff to <paramref name="diffScript"/> using <paramref name="path"/>
   * and <paramref name="value"/>. If <paramref name="path"/> represents an attribute, then
   * <paramref name="isAttribute"/> should be true. Note: if <paramref name="value"/> is null then the DiffScript
   * will indicate a containing Value element with no text child thus supporting modification to a null or empty string.
   * @param path The full path to the location of the attribute being modified. <c>Example: "/Root/Child/MyAttr"</c>
   * @param isAttribute If true, indicates that <paramref name="path"/> represents an <see cref="Attribute"/>.
   * @param value The text to associate with the attribute.
   * @param diffScript The collection of XML nodes describing the set of perturbations to apply.
   */
  static void appendModifyDiff(String path, boolean isAttribute, String value, Element diffScript) {
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("Path cannot be null or empty.");
    }
    if (diffScript == null) {
      throw new IllegalArgumentException("diffScript cannot be null.");
    }
    Element xDiff = new Element("Diff");

    Element xType = new Element("Type");
    xType.addContent("Modified");
    xDiff.addContent(xType);

    Element xPath = new Element("Path");
    // Only modify paths are normalized here; remove and insert paths are written as given and
    // normalized when applied.
    xPath.addContent(XmlUtility.normalizePath(path));
    xDiff.addContent(xPath);

    if (isAttribute) {
      markAsAttribute(xDiff);
    }

    if (value == null) {
      // A null value is written as an empty Value element.
      xDiff.addContent(new Element("Value"));
    }
    else {
      // An empty string is written as an empty CDATA marker.
      xDiff.addContent(XmlUtility.createElement("Value",
          value.length() == 0 ? "<!CDATA[]]>" : value));
    }

    diffScript.addContent(xDiff);
  }

  /**
   * Append a "Removed" diff to <paramref name="diffScript"/> using <paramref name="path"/>
   * and <paramref name="isAttribute"/>. If <paramref name="path"/> represents an attribute, then 
   * <paramref name="isAttribute"/> should be true.
   * @param path The full path to the location of the attribute being removed. <c>Example: "/Root/Child/MyAttr"</c>
   * @param isAttribute If true, indicates that <paramref name="path"/> represents an <see cref="Attribute"/>.
   * @param diffScript The collection of XML nodes describing the set of perturbations to apply.
   */
  static void appendRemoveDiff(String path, boolean isAttribute, Element diffScript) {
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("Path cannot be null or empty.");
    }
    if (diffScript == null) {
      throw new IllegalArgumentException( "diffScript cannnot be null.");
    }

    Element xDiff = new Element("Diff");

    Element xType = new Element("Type");
    xType.addContent("Removed");
    xDiff.addContent(xType);

    Element xPath = new Element("Path");
    xPath.addContent(path);
    xDiff.addContent(xPath);

    if (isAttribute) {
      markAsAttribute(xDiff);
    }

    diffScript.addContent(xDiff);
  }

  /**
   * Append a "Inserted" diff to <paramref name="diffScript"/> using <paramref name="path"/>
   * and <paramref name="isAttribute"/>. If <paramref name="path"/> represents an attribute, then
   * <paramref name="isAttribute"/> should be true.
   * @param path The full path to the location of the node being inserted. <c>Example: "/Root/Child/MyAttr"</c>
   * @param isAttribute If true, indicates that <paramref name="path"/> represents an <see cref="Attribute"/>.
   * @param value The element to insert; for an attribute, its text is used as the attribute value.
   * @param diffScript The collection of XML nodes describing the set of perturbations to apply.
   */
  static void appendInsertDiff(String path, boolean isAttribute, Element value, Element diffScript) {
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("Path cannot be null or empty.");
    }
    if (value == null) {
      throw new IllegalArgumentException("value cannot be null.");
    }
    if (diffScript == null) {
      throw new IllegalArgumentException("diffScript cannot be null.");
    }

    Element xDiff = new Element("Diff");

    Element xType = new Element("Type");
    xType.addContent("Inserted");
    xDiff.addContent(xType);

    Element xPath = new Element("Path");
    xPath.addContent(path);
    xDiff.addContent(xPath);

    Element xValue = new Element("Value");

    if (isAttribute) {
      markAsAttribute(xDiff);
      xValue.setText(value.getText());
    }
    else {
 
      //root nodes can have attribute for e.g. xmlns:xsi...

      Element value1 = (Element)value.clone();
      List attrs = new ArrayList(value1.getAttributes());
      for (Object attr: attrs) {
        Attribute attribute = (Attribute)attr;
        value1.removeAttribute(attribute);
        xValue.setAttribute(attribute);
      }
      xValue.setContent(value1.removeContent());
    }

    xDiff.addContent(xValue);

    diffScript.addContent(xDiff);
  }
  
  /**
   * Updates <paramref name="diff"/> to flag the element being removed or inserted as an attribute.
   * @param diff Diff to indicate the element being removed or inserted is an attribute.
   */
  static void markAsAttribute(Element diff) {
    // The flag lives in an IsAttribute child of Path, so the Path element holds both the path text
    // and this marker.
    XmlUtility.resolvePath(diff, "Path/IsAttribute", true).setText("true");
  }
  
  /**
   * True if <paramref name="diff"/> indicates the target of removal or
   * insertion is an attribute.
   * @param diff Diff.
   * @return True if <paramref name="diff"/> indicates the target 
   * of removal or insertion is an attribute.
   */
  static boolean isAttribute(Element diff) {
    Element child = XmlUtility.resolvePath(diff, "Path/IsAttribute", false);
    // Anything other than the exact text "true", or no flag at all, means not an attribute.
    return child != null ? "true".equals(child.getText()) : false;
  }
  
}
