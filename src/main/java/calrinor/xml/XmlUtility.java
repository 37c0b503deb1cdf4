package calrinor.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;

/**
 * Managed Extensions for XML documents.
 */
public class XmlUtility {


	static final String OrderedChildName = "OrderedChildName";
	static final String TypelessPrefix = "typeless";
	static final String TypelessUri = "http://typeless.example/typeless/2008";
	static final Namespace TypelessNamespace = Namespace.getNamespace(TypelessPrefix, TypelessUri);
	
	private static final Pattern NonNumericPattern = Pattern.compile("[^0-9]");
	/**
	 * Starts at 1 to match the version reported for unversioned nodes; each update increments it
	 * first, so assigned versions start at 2.
	 */
	private static final AtomicLong globalVersion = new AtomicLong(1);
	private static Map<Class<?>, TypeConverter<?>> converters = new HashMap<Class<?>, TypeConverter<?>>();

	static {
		addConverter(Boolean.class, new TypeConverter.BooleanConverter());
		addConverter(boolean.class, new TypeConverter.BooleanConverter());
		addConverter(Byte.class, new TypeConverter.ByteConverter());
		addConverter(byte.class, new TypeConverter.ByteConverter());
		addConverter(Character.class, new TypeConverter.CharacterConverter());
		addConverter(char.class, new TypeConverter.CharacterConverter());
		addConverter(Integer.class, new TypeConverter.IntegerConverter());
		addConverter(int.class, new TypeConverter.IntegerConverter());
		addConverter(Long.class, new TypeConverter.LongConverter());
		addConverter(long.class, new TypeConverter.LongConverter());
		addConverter(Float.class, new TypeConverter.FloatConverter());
		addConverter(float.class, new TypeConverter.FloatConverter());
		addConverter(Double.class, new TypeConverter.DoubleConverter());
		addConverter(double.class, new TypeConverter.DoubleConverter());
		addConverter(BigDecimal.class, new TypeConverter.BigDecimalConverter());
		addConverter(Date.class, new TypeConverter.DateConverter());
		addConverter(String.class, new TypeConverter.StringConverter());
		addConverter(UUID.class, new TypeConverter.UUIDConverter());
		addConverter(CDATA.class, new TypeConverter.CDATAConverter());
	}

	private XmlUtility() {
		
	}

	/**
	 * Adds a type converter to the table. It will automatically be used by getTextAs().
	 * 
	 * @param <T>
	 * @param type
	 *            The class to convert.
	 * @param converter
	 *            The converter for the specified type.
	 */
	public static <T> void addConverter(Class<T> type, TypeConverter<T> converter) {
		// The converter table is a plain HashMap with no locking; converters registered after
		// startup are not safe to add while other threads read the table.
		converters.put(type, converter);
	}

	/**
	 * Formats an entire XML document (element and children) into a string.
	 * @param element The element to format.
	 * @return An empty string if the element is null.
	 */
	public static String format(Element element) {
		return format(element, "    ", true);
	}

	/**
	 * Formats an entire XML document (element and children) into a string.
	 * @param element The element to format
	 * @param indentation The string to use for each indentation level.
	 * @param omitDeclaration True to omit the XML declaration from the output, otherwise false.
	 * @return The formatted document, or an empty string if <b>element</b> is null.
	 */
	public static String format(Element element, String indentation, boolean omitDeclaration) {
		String text;

		if (element == null) {
			text = "";
		} else {
			Format format = Format.getPrettyFormat();
			format.setOmitDeclaration(omitDeclaration);
			format.setIndent(indentation);
			XMLOutputter outputter = new XMLOutputter(format);
			text = outputter.outputString(element);
		}

		return text;
	}

	/**
	 * Parse a string into an XML element.
	 * @param text The document string, starting with an &lt;?xml?&gt; declaration.
	 * @return The root element of the document.
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(String text) throws JDOMException, IOException {
		if (text == null) {
			throw new IllegalArgumentException("text cannot be null");
		}

		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(new StringReader(text));
		return doc.getRootElement();
	}

	/**
	 * Parse a UTF-8 encoded byte array into an XML element.
	 * @param bytes An encoded document, starting with an &lt;?xml?&gt; declaration.
	 * @return The root element of the document.
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(byte[] bytes) throws JDOMException, IOException {
		// A null array gets length 0 here only to reach the null check in the overload below.
		return parse(bytes, 0, bytes != null ? bytes.length : 0);
	}

	/**
	 * Parse a UTF-8 encoded byte array into an XML element.
	 * @param bytes An encoded document, starting with an &lt;?xml?&gt; declaration.
	 * @return The root element of the document.
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(byte[] bytes, int offset, int length) throws JDOMException, IOException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes cannot be null");
		}

		return parse(new ByteArrayInputStream(bytes, offset, length));
	}

	/**
	 * Parse a UTF-8 stream into an XML element.
	 * @param inStream A UTF-8 stream that starts with an &lt;?xml?&gt; declaration.
	 * @return The root element of the document.
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(InputStream inStream) throws JDOMException, IOException {
		// Unlike parse(String), a null stream is not checked here.
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(inStream);
		return doc.getRootElement();
	}

	/**
	 * Sets the text of an element. All existing textual content is replaced by the new text.
	 * @param xml The element whose text is to be replaced.
	 * @param value The new text of the element.
	 */
	public static void setText(Element xml, Object value) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// A null value becomes empty text rather than removing the element's text entirely.
		String text = toString(value);
		if (text == null) {
			text = "";
		}

		replaceText(xml, text);
	}

	/**
	 * Sets the text of a child element. All existing textual content is replaced by the new text.
	 * @param parent The parent element.
	 * @param childPath A path to the child element, which is created if it does not exist.
	 * @param content The new text of the element.
	 * @return The child element.
	 */
	public static Element setText(Element parent, String childPath, Object content) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}
		if (childPath == null) {
			throw new IllegalArgumentException("childPath cannot be null");
		}
		// Unlike setText(Element, Object), a null value is rejected here instead of being written
		// as empty text.
		if (content == null) {
			throw new IllegalArgumentException("content cannot be null");
		}

		// Missing elements along the path are created, so this call always returns an element.
		Element child = resolvePath(parent, childPath, true);
		setText(child, content);
		return child;
	}

	/**
	 * Gets the text of an element.
	 * @param xml The element who's text is to be retrieved.
	 * @return The trimmed text contained within the specified element or an empty string if there is none.
	 */
	public static String getText(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// This returns trimmed text, whereas getTextAs converts the untrimmed text.
		return xml.getTextTrim();
	}

	/**
	 * Gets the text of a child element.
	 * @param parent The parent element.
	 * @param childPath A valid path to the child of which the text is to be retrieved.
	 * @return The text of the child element, or null if <b>childPath</b> could not be resolved to an element.
	 */
	public static String getText(Element parent, String childPath) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		Element child = resolvePath(parent, childPath, false);
		return child == null ? null : getText(child);
	}
	
	/**
	 * Gets the text of a child element.
	 * @param cls The type into which the child element text is to be converted.
	 * @param parent The parent element.
	 * @param childPath A valid path to the child of which the text is to be retrieved.
	 * @return The converted instance of <b>cls</b>, or null if <b>childPath</b> could not be resolved to an element.
	 */
	public static <T> T getTextAs(Class<T> cls, Element parent, String childPath) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		Element child = resolvePath(parent, childPath, false);
		return child == null ? null : getTextAs(cls, child);
	}
	
	/**
	 * Gets the text of a child element.
	 * @param cls The type into which the child element text is to be converted.
	 * @param parent The parent element.
	 * @param childPath A valid path to the child of which the text is to be retrieved.
	 * @param defaultValue The value to return if the element is not found or its text cannot be converted.
	 * @return The converted instance of <b>cls</b>, or <b>defaultValue</b> if <b>childPath</b> could not be resolved to an element.
	 */
	public static <T> T getTextAs(Class<T> cls, Element parent, String childPath, T defaultValue) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		Element child = resolvePath(parent, childPath, false);
		return child != null ? getTextAs(cls, child, defaultValue) : defaultValue;
	}
	
	/**
	 * Gets the text of an element converted into the specified type.
	 * @param cls The type into which to convert the element text.
	 * @param xml The element who's text is to be converted.
	 * @return The converted instance of <b>cls</b>.
	 */
	public static <T> T getTextAs(Class<T> cls, Element xml) {
		return getTextAs(cls, xml, (T) null);
	}
	
	/**
	 * Gets the text of an element converted into the specified type.
	 * @param cls The type into which to convert the element text.
	 * @param xml The element who's text is to be converted.
	 * @param defaultValue The result to return if the value cannot be obtained.
	 * @return The converted instance of <b>cls</b>.
	 */
	public static <T> T getTextAs(Class<T> cls, Element xml, T defaultValue) {
		ResultRef<T> ref = new ResultRef<T>();
		return tryGetTextAs(cls, xml, ref) ? ref.result : defaultValue;
	}
	
	private static class ResultRef<T> {
		T result;
	}

	/**
	 * Gets an element converted from a string.
	 * @param cls The type to which <b>xml</b> text is to be converted.
	 * @param xml The element who's text is to be converted.
	 * @param ref Receives the converted instance.
	 * @return True if the text was converted to a non-null value, otherwise false.
	 */
	@SuppressWarnings("unchecked")
	private static <T> boolean tryGetTextAs(Class<T> cls, Element xml, ResultRef<T> ref) {
		boolean ok = true;
		boolean found = false;

		if (cls == null) {
			throw new IllegalArgumentException("cls cannot be null");
		}

		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		String text = xml.getText();
		if (text != null) {
			try {
				// Types with no registered converter that are not enums always give false.
				TypeConverter<T> converter = (TypeConverter<T>) converters.get(cls);
				if (converter != null) {
					ref.result = converter.convertFromString(text);
					// A converter returning null counts as a failure, so callers receive their
					// default value instead of null.
					found = (ref.result == null) ? false : ok;
				} else if (cls.isEnum()){
					@SuppressWarnings("rawtypes")
					Class enumCls = (Class) cls;
					// Enum text must match the constant name exactly, case included. The untrimmed
					// getText is used, so surrounding whitespace makes the lookup fail and the
					// default is returned.
					ref.result = (T) Enum.valueOf(enumCls, text);
					found = (ref.result == null) ? false : ok;
				}
			} catch (Throwable ex) {
				// We purposely left this empty.
			}
		}

		return found;
	}

	/**
	 * Replaces the text of an element.
	 */
	static void replaceText(Element xml, String newText) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// Only Text nodes are removed (this covers CDATA, which is a Text subclass); child
		// elements, comments and processing instructions stay, and the new text is appended after
		// them.
		xml.removeContent(new TextFilter());
		xml.addContent(newText);
	}

	/**
	 * Moves the child elements of <b>other</b> into <b>xml</b>.
	 * @param xml The element to receive the content of the <b>other</b> element.
	 * @param other The element whose children will be moved.
	 */
	public static void moveElementsFrom(Element xml, Element other) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (other == null) {
			throw new IllegalArgumentException("other cannot be null");
		}

		// Put the children into a new list in order to avoid concurrent
		// modification error.
		List<Element> elements = new ArrayList<Element>(other.getChildren());

		for (Element child : elements) {
			// The child must be detached first; JDOM refuses to add content that still has a
			// parent.
			child.getParent().removeContent(child);
			xml.addContent(child);
			assert (child.getParent() == xml);
		}
	}

	/**
	 * Creates an empty root element in the typeless namespace whose ordered child name
	 * is set to "Response".
	 * Use of this method is strongly discouraged. The preferred approach is to
	 * use the setOrderedChildName() method to configure an element.
	 */
	@Deprecated
	public static Element createResponseRoot() {
		Element response = new Element("Root", TypelessNamespace);
		setOrderedChildName(response, "Response");
		return response;
	}

	/**
	 * Normalizes a path by removing leading, trailing, and duplicate separators.
	 * @param path The path to normalize.
	 * @return The normalized path.
	 */
	public static String normalizePath(String path) {
		String normalized;
		// Both null and empty input normalize to the root "/", so any path of that kind resolves
		// to the starting element itself.
		if (StringUtil.isNullOrEmpty(path) || path.equals("/")) {
			normalized = "/";
		} else {
			StringTokenizer strTok = new StringTokenizer(path, "/");
			StringBuilder normPath = new StringBuilder();

			while (strTok.hasMoreTokens()) {
				String tok = strTok.nextToken();
				if (!StringUtil.isNullOrEmpty(tok)) {
					normPath.append("/");
					normPath.append(tok);
				}
			}

			// A path made only of separators, such as "///", normalizes to "/".
			normalized = (normPath.length() == 0) ? "/" : normPath.toString();
		}

		return normalized;
	}

	/**
	 * Parses the path into individual path components and places them into a list.
	 * @param path The path to parse.
	 * @return The path components.
	 */
	public static List<String> getPathComponents(String path) {
		List<String> components = new ArrayList<String>();

		// A null path gives an empty list, the same as the root path.
		if (path != null) {
			StringTokenizer strTok = new StringTokenizer(path, "/");

			while (strTok.hasMoreTokens()) {
				components.add(strTok.nextToken());
			}
		}

		return components;
	}

	/**
	 * Finds an element according to the path provided, creating elements that are not found.
	 * @param root The element to be used as the root of the path given in {@code path}.
	 * @param path A path of the form &quot;/Root/MyFirstChild/MyFirstGrandChild/...&quot;.
	 * @return The element indicated by {@code path}.
	 * @throws IllegalArgumentException if <b>root</b> is null.
	 */
	public static Element resolvePath(Element root, String path) {
		return resolvePath(root, path, true, false);
	}

	/**
	 * Finds an element according to the path provided, optionally creating elements that are not found.
	 * Elements with names starting with {@code '#'} are seen as ordered elements.
	 * When such elements do not exist they are created unless {@code allowCreate} is false.
	 * If {@code allowCreate} is false then null will be returned.
	 * @param root The element to be used as the root of the path given in {@code path}.
	 * @param path A path of the form &quot;/Root/MyFirstChild/MyFirstGrandChild/...&quot;.
	 * @param allowCreate If true then element not found in the supplied <b>path</b> will be created,
	 * otherwise null will be returned.
	 * @return The element indicated by {@code path} or null if there is no such element.
	 * @throws IllegalArgumentException if <b>root</b> is null.
	 */
	public static Element resolvePath(Element root, String path, boolean allowCreate) {
		return resolvePath(root, path, allowCreate, false);
	}

	/**
	 * Finds an element according to the path provided, optionally creating elements that are not found.
	 * Elements with names starting with {@code '#'} are seen as ordered elements.
	 * When such elements do not exist they are created unless {@code allowCreate} is false.
	 * If {@code allowCreate} is false then null will be returned.
	 * @param parent The element to be used as the root of the path given in {@code path}.
	 * @param path A path of the form &quot;/Root/MyFirstChild/MyFirstGrandChild/...&quot;.
	 * @param allowCreate If true then element not found in the supplied <b>path</b> will be created,
	 * otherwise null will be returned.
	 * @param isPathNormalized If true then <b>path</b> is not normalized before searching for the element, otherwise
	 * <b>path</b> is normalized before being used.
	 * @return The element indicated by {@code path} or null if there is no such element.
	 * @throws IllegalArgumentException if {@code parent} is null.
	 */
	public static Element resolvePath(Element parent, String path, boolean allowCreate, boolean isPathNormalized) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		// Callers that pass true must already supply a normalized path such as "/A/B".
		// Normalization only strips extra separators; it does not alter any component.
		String normalizedPath = isPathNormalized ? path : normalizePath(path);

		StringTokenizer pathTok = new StringTokenizer(normalizedPath, "/");

		while (pathTok.hasMoreTokens()) {
			// Fetch the next child from the path
			String childName = pathTok.nextToken();
			int ordinal = parseOrdinal(childName);
			boolean isOrdered = false;

			// Find the child or create it if not found
			if (ordinal >= 0) {
				// Get the ordered child name
				String orderedChildName = getOrderedChildName(parent);
				if (orderedChildName == null) {
					throw new IllegalArgumentException("Unable to determine ordered child for element '" + parent.getName() + "'");
				}

				isOrdered = true;
				childName = orderedChildName;
			} else {
				// For a plain name, the ordinal is unused; getChild returns the first child with
				// that name.
				ordinal = 0;
			}

			if (isOrdered) {
				// Find the ordered child element.
				@SuppressWarnings("unchecked")
				List<Element> children = parent.getChildren(childName);
				int elementCount = children.size();

				Element child = null;
				if (ordinal < elementCount) {
					child = children.get(ordinal);
				}

				// Create/or return the ordered element
				if (child != null) {
					parent = child;
				} else if (allowCreate) {
					// Missing siblings are created up to and including the requested ordinal. For
					// example, with 2 existing children and "#4", three new children are added at
					// indexes 2, 3 and 4, and the one at index 4 becomes the next parent.
					int toAdd = ordinal - elementCount + 1;
					int index = elementCount;
					for (int i = 0; i < toAdd; i++) {
						Element orderedChild = new VersionedElement(childName);
						parent.addContent(orderedChild);
						if (index == ordinal) {
							parent = orderedChild;
						}
						index++;
					}
				} else {
					// Resolution stops at the first missing step; a null result means "not found",
					// never a partial path.
					parent = null;
					break;
				}
			} else {
				// Find the named element
				Element element = parent.getChild(childName);

				// Create/or return the named element
				if (element != null) {
					parent = element;
				} else if (allowCreate) {
					Element namedChild = new VersionedElement(childName);
					parent.addContent(namedChild);
					parent = namedChild;
				} else {
					parent = null;
					break;
				}
			}
		}

		return parent;
	}

	/**
	 * Resolves the parent of the specified <b>child</b>.
	 * @param xml The element to be used as the root of the path given in <b>path</b>.
	 * @param path A path of the form &quot;/Root/MyFirstChild/Child#/...&quot;.
	 * @param allowCreate If true then the path hierarchy will be created until the child is found (or created).
	 * @return A ParentChild instance containing the resolved parent element, its normalized path, the child name, and the ordinal.
	 */
	static ParentChild resolveParent(Element xml, String path, boolean allowCreate) {
		ParentChild result = new ParentChild();
		String normalized = normalizePath(path);
		int lastOffset = normalized.lastIndexOf('/');
		// normalizePath always returns a path that starts with '/', so this branch cannot be
		// reached through the normalized value.
		if (lastOffset == -1) {
			result.parentPath = "";
			result.childName = normalized;
			result.parent = xml;
			result.ordinal = 0;
		} else {
			if (lastOffset > 0) {
				result.parentPath = normalized.substring(0, lastOffset);
			} else {
				result.parentPath = "";
			}

			// The parent path is already normalized here, so it is passed with isPathNormalized
			// set to true. An empty parent path resolves to xml itself.
			result.parent = XmlUtility.resolvePath(xml, result.parentPath, allowCreate, true);

			// Find the name of the specified child
			String childName = normalized.substring(lastOffset + 1, normalized.length());
			int ordinal = parseOrdinal(childName);
			if (ordinal < 0) {
				result.childName = childName;
				result.ordinal = 0;
			} else {
				// For ordered elements, find the ordered child name
				if (result.parent != null) {
					result.childName = getOrderedChildName(result.parent);
				}

				if (result.childName == null) {
					throw new IllegalArgumentException("Unable to determine the ordered child name for the specified path '" + normalized + "'.");
				}

				result.ordinal = ordinal;
			}
		}

		return result;
	}

	/**
	 * Gets the path of the parent component of the specified path.
	 * @param path The path from which to extract the parent path.
	 * @param isPathNormalized If true then path is not normalized before searching for the element, otherwise
	 * <b>path</b> is normalized before being used.
	 * @return The resolved parent path, or null if the root was reached.
	 */
	static String getParentPath(String path, boolean isPathNormalized) {
		String parentPath;

		if ((path == null) || (path.length() == 0) || path.equals("/")) {
			parentPath = null;
		} else {
			if (!isPathNormalized) {
				path = normalizePath(path);
			}

			int lastOffset = path.lastIndexOf('/');
			// A top-level path such as "/A" has its last '/' at offset 0, so its parent is "/".
			// For "/A/B", the parent is "/A".
			parentPath = lastOffset <= 0 ? "/" : path.substring(0, lastOffset);
		}

		return parentPath;
	}

	/**
	 * Returns true if {@code name} is an ordered child.
	 */
	public static boolean isOrderedChildName(String name) {
		return parseOrdinal(name) != -1;
	}

	/**
	 * Parses a child name and returns the ordinal of the child name.
	 * @param childName The name of the child to parse.
	 * @return Zero or greater if <b>childName</b> is an ordered child, otherwise -1.
	 */
	public static int parseOrdinal(String childName) {
		int result = -1;
		if (childName != null) {
			if ((childName.length() > 0) && (childName.charAt(0) == '#')) {
				String value = childName.substring(1);
				Matcher matcher = NonNumericPattern.matcher(value);
				// Only digits may follow '#'; a sign, space or letter gives -1. For example, "#12"
				// gives 12, "#-1" and "#1a" give -1, and "#" gives -1 because parseInt rejects an
				// empty string. Digit runs too large for an int also give -1.
				if (!matcher.find()) {
					try {
						result = Integer.parseInt(value);
					} catch (NumberFormatException ex) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns all the children of a parent element whose name matches that of an ordered child.
	 * @param xml The parent element whose children are to be retrieved.
	 * @param orderedName The ordered child name.
	 * @return The elements matching the specified name, or null if <b>orderedName</b> is null.
	 */
	public static List<Element> getOrderedChildren(Element xml, String orderedName) {
		if (xml == null) {
			throw new IllegalArgumentException("xml");
		}

		ArrayList<Element> children = null;
		if (orderedName != null) {
			@SuppressWarnings("unchecked")
			List<Element> jdomChildren = xml.getChildren(orderedName);
			// The result is a copy, so adding to or removing from it does not change the element.
			children = new ArrayList<Element>(jdomChildren);
		}

		return children;
	}

	/**
	 * Returns true if the specified element contains an "OrderedChildName" attribute in the typeless namespace.
	 * @param value The XML element to test.
	 * @return Does <b>value</b> have a typeless "OrderedChildName" attribute?
	 */
	public static boolean hasOrderedChildAttribute(Element value) {
		if (value == null) {
			throw new IllegalArgumentException("value cannot be null");
		}
		return value.getAttribute(OrderedChildName, TypelessNamespace) != null;
	}

	/**
	 * Gets the name of ordered child elements. The name is taken from, in order of preference:
	 * an "OrderedChildName" attribute in the typeless namespace,
	 * an "OrderedChildName" attribute without a namespace,
	 * or the name of the child elements that occur more than once.
	 * If more than one child name occurs more than once, an IllegalArgumentException is thrown.
	 * @param value The parent element of the collection.
	 * @return The name of the ordered collection child elements, or null if none could be determined.
	 */
	public static String getOrderedChildName(Element value) {
		if (value == null) {
			throw new IllegalArgumentException("value cannot be null");
		}

		String maxCountName;

		// Try attributes first
		Attribute orderedChildNameAttr = value.getAttribute(OrderedChildName, TypelessNamespace);

		if (orderedChildNameAttr != null) {
			maxCountName = orderedChildNameAttr.getValue().trim();
		} else {
			orderedChildNameAttr = value.getAttribute(OrderedChildName);
			if (orderedChildNameAttr != null) {
				maxCountName = orderedChildNameAttr.getValue().trim();
			} else {
				// At this point, try looking for children of the same type, and assume it's an ordered collection
				maxCountName = null;
				int maxCount = 1;
				Map<String,Integer> names = new HashMap<String,Integer>();
				@SuppressWarnings("unchecked")
				List<Object> children = value.getChildren();
				for (Object child : children) {
					// This cast assumes getChildren returns only Element instances.
					Element element = (Element)child;
					String name = element.getName();
					Integer count = names.get(name);
					count = count == null ? 1 : count.intValue() + 1;
					names.put(name, count);
					// A name becomes the candidate only when it occurs at least twice, because
					// maxCount starts at 1. With children a, b, b, c, the result is "b"; with a,
					// b, c, it is null.
					if (count > maxCount) {
						maxCount = count.intValue();
						maxCountName = name;
					}
					// A second repeated name throws, whichever name repeated first. For example,
					// children b, b, c, c throw once the second c is seen.
					if (count > 1) {
						if (!name.equals(maxCountName) && (maxCountName != null)) {
							throw new IllegalArgumentException(String.format("Too many ordered children candidates: '%s' and '%s'", maxCountName, name));
						}
					}
				}
			}
		}

		return maxCountName;
	}


	/**
	 * Sets the OrderedChildName to the specified name.
	 * @param value The element to which the name is to be assigned.
	 * @param childName The element name. This should not be null.
	 */
	public static void setOrderedChildName(Element value, String childName) {
		if (value == null) {
			throw new IllegalArgumentException("value cannot be null");
		}

		// If there is already an OrderedChildName attribute w/o a namespace, set that to the specified name
		Attribute orderedChildNameAttr = value.getAttribute(OrderedChildName);
		if (orderedChildNameAttr != null) {
			orderedChildNameAttr.setValue(childName);
		} else {
			// try to find it with the typeless namespace and set it
			orderedChildNameAttr = value.getAttribute(OrderedChildName, TypelessNamespace);
			if (orderedChildNameAttr != null) {
				orderedChildNameAttr.setValue(childName);
			} else {
				// There is not an existing attribute, but we need one -- and it needs the namespace
				addTypelessNamespace(value);
				value.setAttribute(new Attribute(OrderedChildName, childName, TypelessNamespace));
			}
		}
	}

	/**
	 * Adds the typeless namespace if required.
	 * @param value The element on which to declare the namespace.
	 */
	public static void addTypelessNamespace(Element value)
	{
		if (value.getNamespace(TypelessPrefix) == null) {
			value.addNamespaceDeclaration(TypelessNamespace);
		}
	}

	/**
	 * Tests an element for the presence of children.
	 * @param xml The element to test.
	 * @return True if {@code xml} has children, otherwise false.
	 */
	public static boolean hasElements(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		return (xml.getChildren().size() > 0);
	}

	/**
	 * Convert a value into a string using the registered converter for its type if one exists.
	 * Default implementations exist for basic object types including java primitive types, strings, uuids, etc.
	 * If there is no registered converter, then the value's toString() method is called and its result returned.
	 * @param value The value for which to return a string.
	 * @return The string representation of the value.
	 * @see #addConverter(Class, TypeConverter)
	 */
	@SuppressWarnings("unchecked")
	public static String toString(Object value) {
		String text;

		if (value != null) {
			@SuppressWarnings("rawtypes")
			TypeConverter converter = converters.get(value.getClass());
			if (converter != null) {
				text = converter.convertToString(value);
			} else {
				text = value.toString();
			}
		} else {
			text = null;
		}

		return text;
	}

	/**
	 * Retrieve the version of an element.
	 * @param xml The element whose version is to be retrieved.
	 * @return The version of the element, or 1 if the element is not versioned.
	 */
	static long getVersion(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		long version;
		if (xml instanceof VersionedElement) {
			VersionedElement element = (VersionedElement)xml;
			version = element.getVersion();
		} else {
			// Elements that are not versioned always report version 1; a VersionedElement reports
			// its own stored version.
			version = 1L;
		}
		return version;
	}

	/**
	 * Retrieve the version of an attribute.
	 * @param xml The attribute whose version is to be retrieved.
	 * @return The version of the attribute, or 1 if the attribute is not versioned.
	 */
	static long getVersion(Attribute xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		long version;
		if (xml instanceof VersionedAttribute) {
			VersionedAttribute attribute = (VersionedAttribute)xml;
			version = attribute.getVersion();
		} else {
			version = 1L;
		}

		return version;
	}

	/**
	 * Assigns a new global version to the specified object and to each of its
	 * versionable ancestors.
	 * @param xml The element or attribute to update.
	 * @return The newly updated version.
	 * @see #setVersionRecursive
	 */
	static long updateVersion(XmlVersionable xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// A single counter shared across all documents, so every update gets a version higher than
		// any earlier one, even across threads.
		long newVersion = globalVersion.incrementAndGet();

		// The new version is copied up through each versionable ancestor. The walk stops at the
		// first non-versionable parent, or at a parent that is not an element.
		while (xml != null) {
			xml.setVersion(newVersion);

			Element parent = xml.getParentElement();
			if (parent instanceof XmlVersionable) {
				xml = (XmlVersionable)parent;
			} else {
				xml = null;
			}
		}

		return newVersion;
	}


	/**
	 * Updates the version of an element. The version of any parent elements are also updated.
	 * @param xml The element whose version is to be updated. An exception will be thrown if the
	 * element does not support the XmlVersionable interface.
	 * @return The newly updated version.
	 * @see #setVersionRecursive
	 * @see #updateVersion
	 */
	static long updateVersion(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		return XmlUtility.updateVersion((XmlVersionable)xml);
	}

	/**
	 * Updates the version of an attribute. The version of any parent elements are also updated.
	 * @param xml The attribute whose version is to be updated. An exception will be thrown if the
	 * attribute does not support the XmlVersionable interface.
	 * @return The newly updated version.
	 * @see #setVersionRecursive
	 * @see #updateVersion
	 */
	static long updateVersion(Attribute xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		return XmlUtility.updateVersion((XmlVersionable)xml);
	}

	/**
	 * Sets the version of an element and then recursively sets the version of attributes and child elements to
	 * the specified value.
	 * @param xml The element whose version is to be updated. An exception will be thrown if the
	 * element does not support the XmlVersionable interface.
	 * @param version The version to assign.
	 * @see #updateVersion
	 */
	static void setVersionRecursive(Element xml, long version) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		XmlUtility.setVersionRecursive((XmlVersionable)xml, version);
	}

	/**
	 * Sets the version of an element and then recursively sets the version of attributes and child elements to
	 * the specified value.
	 * @param xml The element or attribute whose version is to be set.
	 * @param version The version to which to set the element or attribute and its attributes and children.
	 * @see #updateVersion
	 */
	@SuppressWarnings("unchecked")
	static void setVersionRecursive(XmlVersionable xml, long version) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		xml.setVersion(version);

		if (xml instanceof VersionedElement) {
			VersionedElement element = (VersionedElement)xml;

			// Set the version of all the element's attributes
			List<Attribute> attributes = element.getAttributes();
			for (int i = 0; i < attributes.size(); i++) {
				Attribute attribute = attributes.get(i);
				if (attribute instanceof XmlVersionable) {
					((XmlVersionable)attribute).setVersion(version);
				}
			}

			// Set the version of all the child elements
			int count = element.getContentSize();
			for (int i = 0; i < count; i++) {
				Content content = element.getContent(i);
				// Text and other content nodes are updated only when they implement
				// XmlVersionable; other content is skipped but does not stop the walk.
				if (content instanceof XmlVersionable) {
					setVersionRecursive((XmlVersionable)content, version);
				}
			}
		}
	}

	/**
	 * Creates an XML element whose name is the specified name and whose content is the specified child element.
	 * @param name The name to give the element.
	 * @param content The child element that the new parent is to contain.
	 * @return A new element whose name is the specified name and whose content is the specified child element.
	 */
	public static Element createElement(String name, Element content) {
		Element element = new Element(name);
		element.addContent(content);
		return element;
	}

	/**
	 * Creates an XML element whose name is the specified name and whose content is the specified text.
	 * @param name The name to give the element.
	 * @param text The text that the new element is to contain.
	 * @return A new element whose name is the specified name and whose content is the specified text.
	 */
	public static Element createElement(String name, String text) {
		Element element = new Element(name);
		element.setText(text);
		return element;
	}

	/**
	 * Returns true if a child of the specified parent is found.
	 * @param parent The element whose path is to be examined.
	 * @param childName A relative path to the child to be found.
	 * @return True if the child exists, otherwise false.
	 */
	public static boolean childExists(Element parent, String childName) {
		return resolvePath(parent, childName, false) != null;
	}

	/**
	 * Returns the element name for a given {@link java.util.UUID}.
	 * @param sessionId The {@link java.util.UUID} containing the session's identifier
	 * @return The Element name
	 */
	public static String getSessionElementName(java.util.UUID sessionId) {
		// The UUID is lower-cased so that a given session always maps to the same element name.
		return String.format("/Sessions/SessionId-%s", sessionId.toString().toLowerCase());
	}

	/**
	 * Return the session id for a given element name.
	 * @return The session Id parsed from the element name, or the empty UUID if it cannot be parsed
	 */
	public static java.util.UUID getSessionId(String elementName) {
		java.util.UUID uuid;
		try {
			// This assumes elementName begins with the 10-character "SessionId-" prefix. A shorter
			// string throws StringIndexOutOfBoundsException rather than returning the empty UUID,
			// and a null name throws NullPointerException.
			uuid = java.util.UUID.fromString(elementName.substring(10));
		} catch (IllegalArgumentException ex) {
			uuid = UUIDUtil.EmptyUUID;
		}
		return uuid;
	}

	/**
	 * Get a session's {@link org.jdom.Element}
	 * from a given {@link java.util.UUID}, creating it if it does not exist.
	 * @param root The root.
	 * @param sessionId The {@link java.util.UUID} for the session
	 * @return The Element for the session.
	 */
	public static Element getSessionElement(Element root, java.util.UUID sessionId) {
		return getSessionElement(root, sessionId, true);
	}

	/**
	 * Get a session's {@link org.jdom.Element}
	 * from a given {@link java.util.UUID}.
	 * @param root The root.
	 * @param sessionId The {@link java.util.UUID} for the session
	 * @param allowCreate Indicates to force create of the session if it isn't existing
	 * @return The Element for the session.
	 */
	public static Element getSessionElement(Element root, java.util.UUID sessionId, boolean allowCreate) {
		// The session path is already normalized, so normalization is skipped.
		return resolvePath(root, getSessionElementName(sessionId), allowCreate, true);
	}

	/**
	 * Gets a value indicating whether the specified character is permitted to be the first char
	 * in an element name.
	 */
	public static boolean isXmlNameStartChar(int c) {
		// These are the XML 1.0 NameStartChar ranges. Since the argument is a char, code points
		// above 0xFFFF cannot occur here.
		return (c == ':') ||
				(c >= 'A' && c <= 'Z') ||
				(c == '_') ||
				(c >= 'a' && c <= 'z') ||
				(c >= 0xc0 && c <= 0xd6) ||
				(c >= 0xd8 && c <= 0xf6) ||
				(c >= 0xf8 && c <= 0x2ff) ||
				(c >= 0x370 && c <= 0x37d) ||
				(c >= 0x37f && c <= 0x1fff) ||
				(c >= 0x200c && c <= 0x200d) ||
				(c >= 0x2070 && c <= 0x218f) ||
				(c >= 0x2c00 && c <= 0x2fef) ||
				(c >= 0x3001 && c <= 0xd7ff) ||
				(c >= 0xf900 && c <= 0xfdcf) ||
				(c >= 0xfdf0 && c <= 0xfffd);
	}

	/**
	 * Gets a value indicating whether the specified character is permitted in an element name.
	 */
	public static boolean isXmlNameChar(int c, boolean isStartChar) {
		boolean result = false;
		boolean validStartChar = isXmlNameStartChar(c);
		if (validStartChar) {
			result = true;
		} else if (!isStartChar &&
			((c == '-') || (c == '.') ||
			(c >= '0' && c <= '9') ||
			(c == 0xb7) ||
			(c >= 0x300 && c <= 0x36f) ||
			(c >= 0x203f && c <= 0x2040))) {
			result = true;
		}
		return result;
	}

	/**
	 * Verifies that the name provided is valid according to the official XML specification.
	 */
	@SuppressWarnings("unused")
	private static boolean isValidXmlName(String name) {
		boolean valid = false;
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		// Verify the first char
		if (isXmlNameStartChar(name.charAt(0))) {
			// Verify all the subsequent chars
			for (int i = 1; i < name.length(); i++) {
				// The index here is never 0, so the start-character rule is only applied by the
				// check on the first character above; every later character may also be a digit,
				// '-', '.', or a combining mark.
				if (!isXmlNameChar(name.charAt(i), i == 0)) {
					return valid;
				}
			}
			valid = true;
		}

		return valid;
	}

	/**
	 * Encodes the specified character so it is valid to be used in an XML name.
	 */
	private static String makeValidXmlNameChar(char c, boolean isStartChar) {
		// A literal underscore is doubled so that it cannot be mistaken for the start of an
		// "_xHEX_" escape. For example, "a_b" becomes "a__b", and a space at the start becomes
		// "_x20_".
		return isXmlNameChar(c, isStartChar) ?
				(c == '_' ? "__" : String.valueOf(c)) :
				String.format("_x%X_", (int)c);
	}

	/**
	 * Converts the specified name to a string that can be used in an XML element.
	 */
	public static String encodeElementName(String name) {
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		String result;
		// The cache is a plain HashMap shared by all threads, so every read and write goes through
		// this lock. The encoding itself runs outside the lock, so two threads may both encode the
		// same name; they produce the same result, so the second put is harmless.
		synchronized (nameEncoderMap) {
			result = nameEncoderMap.get(name);
		}

		// Encode the name into one valid with an XML element
		if (result == null) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < name.length(); i++) {
				builder.append(makeValidXmlNameChar(name.charAt(i), i == 0));
			}

			result = builder.toString();

			// This check only runs when assertions are enabled.
			assert (isValidXmlName(result));

			synchronized (nameEncoderMap) {
				nameEncoderMap.put(name, result);
			}
		}

		return result;
	}

	private static class TextFilter implements Filter {
	  public boolean matches(Object obj) {
	    return (obj instanceof Text);
	  }
	}

	/**
	 * This map is never evicted, so it grows by one entry for each distinct name passed to
	 * encodeElementName.
	 */
	private static Map<String,String> nameEncoderMap = new HashMap<String,String>();
}
