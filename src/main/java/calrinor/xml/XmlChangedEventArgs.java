package calrinor.xml;

import org.jdom.Attribute;
import org.jdom.Element;

import calrinor.event.EventArgs;
import calrinor.util.StringUtil;

/**
 * Event arguments which describe exactly what changed in an XML element tree.
 */
public class XmlChangedEventArgs implements EventArgs {

  private final Object changed;
  private String path;
  private final boolean isAttribute;
  private final String newText;
  private final XmlChangeType changeType;

  public XmlChangedEventArgs(Object changed,
      String path, boolean isAttribute, String newValue, XmlChangeType changeType) {
    // A null or empty path is rejected before normalizing, so every event carries a usable path.
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("path cannot be null or empty");
    }
    this.changed = changed;
    this.path = XmlUtility.normalizePath(path);
    this.isAttribute = isAttribute;
    this.newText = newValue;
    this.changeType = changeType;
  }

  /** Gets the path in the configuration that changed. */
  public String getPath() {
    return this.path;
  }

  /**
   * Package-private, so only code in this package can re-point an event; the value set here is
   * stored as given, not normalized.
   */
  void setPath(String path) {
    this.path = path;
  }

  /** Indicates whether path represents an attribute. */
  public boolean isAttribute() {
    return this.isAttribute;
  }

  /**
   * Gets the {@link Element} that changed. This will be the direct
   * parent if the change represents text. May be {@code null} for deletions.
   */
  public Element getElement() {
    // The cast fails with ClassCastException when the event holds an Attribute; check
    // isAttribute() first.
    return (Element)this.changed;
  }

  /**
   * Gets the {@link Attribute} that changed.
   */
  public Attribute getAttribute() {
    return (Attribute)this.changed;
  }

  /** Gets the text value of the changed {@link Element} or {@link Attribute}. */
  public String getNewText() {
    return this.newText;
  }

  /** Gets the type of change that occurred. */
  public XmlChangeType getChangeType() {
    return this.changeType;
  }

  /** Builds a diff script describing this change. */
  public Element asDiffScript() {
    Element diffScript = new Element("DiffScript");
    // A change type matching none of the three branches yields an empty DiffScript element.
    if (this.changeType.equals(XmlChangeType.Deletion)) {
      XmlDifference.appendRemoveDiff(this.path, this.isAttribute, diffScript);
    }
    else if (this.changeType.equals(XmlChangeType.Insertion)) {
      if (this.isAttribute) {
        // An attribute insertion is carried as an element named after the attribute, with its
        // value as text, because appendInsertDiff only reads the text for attributes.
        Attribute attr = (Attribute)this.changed;
        Element elem = new Element(attr.getName());
        elem.setText(attr.getValue());
        XmlDifference.appendInsertDiff(this.path, this.isAttribute, elem, diffScript);
      }
      else {
        XmlDifference.appendInsertDiff(this.path, this.isAttribute, (Element)this.changed,
            diffScript);
      }
    }
    else if (this.changeType.equals(XmlChangeType.ValueModification)) {
        XmlDifference.appendModifyDiff(this.path, this.isAttribute, this.newText,
            diffScript);
      }
    return diffScript;
  }

}
