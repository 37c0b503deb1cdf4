/*
 * Maps each key to three numbers: the code that keyCodeFromInt matches on, a second code and a
 * location value, both read back through getters. Lookup is a linear scan by the first number
 * only, so the second and third values never take part in finding a constant. An input with no
 * matching constant yields None, the same result as an input of 0x00.
 */
package calrinor.ui;

/**
 * The virtual-key codes for the Microsoft Windows operating system.
 *
 */
public enum KeyCode
{
	/**
	 * Also the fallback of keyCodeFromInt, so a result of None can't tell a zero input from an
	 * unknown one.
	 */
	None				(0x00, 0xFFFF, 0),
	LButton				(0x01, 0xFFFF, 0),
	RButton				(0x02, 0xFFFF, 0),
	ControlBreak		(0x03, 0xFFFF, 0),
	MButton				(0x04, 0xFFFF, 0),
	XButton1			(0x05, 0xFFFF, 0),
	XButton2			(0x06, 0xFFFF, 0),
	BackSpace			(0x08, 0x0008, 1),
	Tab					(0x09, 0x0009, 1),
	Clear				(0x0C, 0x000C, 1),
	/**
	 * Enter and NumPadEnter share the second value 0x000A and differ only in the third, so both
	 * getters are needed to tell them apart.
	 */
	Enter				(0x0D, 0x000A, 1),
	Command				(0x0F, 0xFFFF, 0),
	Shift				(0x10, 0x0010, 1),
	Control				(0x11, 0x0011, 1),
	Alternate			(0x12, 0x0012, 1),
	PauseBreak			(0x13, 0x0013, 1),
	CapsLock			(0x14, 0x0014, 1),
	/**
	 * IMEKana and IMEHangul share 0x15; because the lookup returns the first match in declaration
	 * order, keyCodeFromInt(0x15) gives IMEKana and never IMEHangul.
	 */
	IMEKana				(0x15, 0xFFFF, 0),
	IMEHangul			(0x15, 0xFFFF, 0),
	IMEJunja			(0x17, 0xFFFF, 0),
	IMEFinal			(0x18, 0xFFFF, 0),
	/**
	 * Likewise 0x19 resolves to IMEHanja, never IMEKanji.
	 */
	IMEHanja			(0x19, 0xFFFF, 0),
	IMEKanji			(0x19, 0xFFFF, 0),
	Escape				(0x1B, 0x001B, 1),
	IMEConvert			(0x1C, 0xFFFF, 0),
	IMENonConvert		(0x1D, 0xFFFF, 0),
	IMEAccept			(0x1E, 0xFFFF, 0),
	IMEModeChange		(0x1F, 0xFFFF, 0),
	Space				(0x20, 0x0020, 1),
	PageUp				(0x21, 0x0021, 1),
	PageDown			(0x22, 0x0022, 1),
	End					(0x23, 0x0023, 1),
	Home				(0x24, 0x0024, 1),
	Left				(0x25, 0x0025, 1),
	Up					(0x26, 0x0026, 1),
	Right				(0x27, 0x0027, 1),
	Down				(0x28, 0x0028, 1),
	/**
	 * Many constants share the second value 0xFFFF with location 0, so that pair alone does not
	 * identify a key.
	 */
	Select				(0x29, 0xFFFF, 0),
	Print				(0x2A, 0xFFFF, 0),
	/**
	 * Declaration order need not follow the first value: PrintScreen 0x2C precedes Execute 0x2B;
	 * only duplicates make order matter to the lookup.
	 */
	PrintScreen			(0x2C, 0x009A, 1),
	Execute				(0x2B, 0xFFFF, 0),
	Insert				(0x2D, 0x009B, 1),
	Delete				(0x2E, 0x007F, 1),
	Help				(0x2F, 0x009C, 1),
	Number0				(0x30, 0x0030, 1),
	Number1				(0x31, 0x0031, 1),
	Number2				(0x32, 0x0032, 1),
	Number3				(0x33, 0x0033, 1),
	Number4				(0x34, 0x0034, 1),
	Number5				(0x35, 0x0035, 1),
	Number6				(0x36, 0x0036, 1),
	Number7				(0x37, 0x0037, 1),
	Number8				(0x38, 0x0038, 1),
	Number9				(0x39, 0x0039, 1),
	A					(0x41, 0x0041, 1),
	B					(0x42, 0x0042, 1),
	C					(0x43, 0x0043, 1),
	D					(0x44, 0x0044, 1),
	E					(0x45, 0x0045, 1),
	F					(0x46, 0x0046, 1),
	G					(0x47, 0x0047, 1),
	H					(0x48, 0x0048, 1),
	I					(0x49, 0x0049, 1),
	J					(0x4A, 0x004A, 1),
	K					(0x4B, 0x004B, 1),
	L					(0x4C, 0x004C, 1),
	M					(0x4D, 0x004D, 1),
	N					(0x4E, 0x004E, 1),
	O					(0x4F, 0x004F, 1),
	P					(0x50, 0x0050, 1),
	Q					(0x51, 0x0051, 1),
	R					(0x52, 0x0052, 1),
	S					(0x53, 0x0053, 1),
	T					(0x54, 0x0054, 1),
	U					(0x55, 0x0055, 1),
	V					(0x56, 0x0056, 1),
	W					(0x57, 0x0057, 1),
	X					(0x58, 0x0058, 1),
	Y					(0x59, 0x0059, 1),
	Z					(0x5A, 0x005A, 1),
	/**
	 * LeftWindows and RightWindows both carry 0x020C and differ only in the third value.
	 */
	LeftWindows			(0x5B, 0x020C, 2),
	RightWindows		(0x5C, 0x020C, 3),
	Applications		(0x5D, 0xFFFF, 0),
	Sleep				(0x5F, 0xFFFF, 0),
	NumPad0				(0x60, 0x0060, 4),
	NumPad1				(0x61, 0x0061, 4),
	NumPad2				(0x62, 0x0062, 4),
	NumPad3				(0x63, 0x0063, 4),
	NumPad4				(0x64, 0x0064, 4),
	NumPad5				(0x65, 0x0065, 4),
	NumPad6				(0x66, 0x0066, 4),
	NumPad7				(0x67, 0x0067, 4),
	NumPad8				(0x68, 0x0068, 4),
	NumPad9				(0x69, 0x0069, 4),
	NumPadMultiply		(0x6A, 0x006A, 4),
	NumPadAdd			(0x6B, 0x006B, 4),
	NumPadEnter			(0x6C, 0x000A, 4),
	NumPadSubtract		(0x6D, 0x006D, 4),
	NumPadDecimal		(0x6E, 0x006E, 4),
	NumPadDivide		(0x6F, 0x006F, 4),
	F1					(0x70, 0x0070, 1),
	F2					(0x71, 0x0071, 1),
	F3					(0x72, 0x0072, 1),
	F4					(0x73, 0x0073, 1),
	F5					(0x74, 0x0074, 1),
	F6					(0x75, 0x0075, 1),
	F7					(0x76, 0x0076, 1),
	F8					(0x77, 0x0077, 1),
	F9					(0x78, 0x0078, 1),
	F10					(0x79, 0x0079, 1),
	F11					(0x7A, 0x007A, 1),
	F12					(0x7B, 0x007B, 1),
	F13					(0x7C, 0xF000, 1),
	F14					(0x7D, 0xF001, 1),
	F15					(0x7E, 0xF002, 1),
	F20					(0x83, 0xF007, 1),
	F21					(0x84, 0xF008, 1),
	F22					(0x85, 0xF009, 1),
	F23					(0x86, 0xF00A, 1),
	F24					(0x87, 0xF00B, 1),
	NumLock				(0x90, 0x0090, 4),
	ScrollLock			(0x91, 0x0091, 1),
	/**
	 * The sided Shift, Control and Alternate constants reuse the second value of the unsided ones
	 * (0x0010, 0x0011, 0x0012) and are told apart by first value and location.
	 */
	LeftShift			(0xA0, 0x0010, 2),
	RightShift			(0xA1, 0x0010, 3),
	LeftControl			(0xA2, 0x0011, 2),
	RightControl		(0xA3, 0x0011, 3),
	LeftAlternate		(0xA4, 0x0012, 2),
	RightAlternate		(0xA5, 0x0012, 3),
	BrowserBack			(0xA6, 0xFFFF, 0),
	BrowserForward		(0xA7, 0xFFFF, 0),
	BrowserRefresh		(0xA8, 0xFFFF, 0),
	BrowserStop			(0xA9, 0xFFFF, 0),
	BrowserSearch		(0xAA, 0xFFFF, 0),
	BrowserFavorites	(0xAB, 0xFFFF, 0),
	BrowserHome			(0xAC, 0xFFFF, 0),
	VolumeMute			(0xAD, 0xFFFF, 0),
	VolumeDown			(0xAE, 0xFFFF, 0),
	VolumeUp			(0xAF, 0xFFFF, 0),
	MediaNext			(0xB0, 0xFFFF, 0),
	MediaPlayPause		(0xB3, 0xFFFF, 0),
	MediaPrevious		(0xB1, 0xFFFF, 0),
	MediaStop			(0xB2, 0xFFFF, 0),
	LaunchMail			(0xB4, 0xFFFF, 0),
	LaunchMedia			(0xB5, 0xFFFF, 0),
	LaunchApp1			(0xB6, 0xFFFF, 0),
	LaunchApp2			(0xB7, 0xFFFF, 0),
	Equal				(0xBB, 0x003D, 1),
	SemiColon			(0xBA, 0x003B, 1),
	Comma				(0xBC, 0x002C, 1),
	Minus				(0xBD, 0x002D, 1),
	Period				(0xBE, 0x002E, 1),
	Slash				(0xBF, 0x002F, 1),
	BackQuote			(0xC0, 0x00C0, 1),
	LeftBracket			(0xDB, 0x005B, 1),
	BackSlash			(0xDC, 0x005C, 1),
	RightBracket		(0xDD, 0x005D, 1),
	Quote				(0xDE, 0x00DE, 1),
	IMEProcess			(0xE5, 0xFFFF, 0),
	Packet				(0xE7, 0xFFFF, 0),
	Attention			(0xF6, 0xFFFF, 0),
	CrSel				(0xF7, 0xFFFF, 0),
	ExSel				(0xF8, 0xFFFF, 0),
	EraseEOF			(0xF9, 0xFFFF, 0),
	Play				(0xFA, 0xFFFF, 0),
	Zoom				(0xFB, 0xFFFF, 0),
	Pa1					(0xFD, 0xFFFF, 0);

	/**
	 * Lookup key for keyCodeFromInt; not unique across constants.
	 */
	private final int keyCode;
	private final int virtualKeyCode;
	private final int virtualKeyLocation;

	KeyCode(int keyCode, int virtualKeyCode, int virtualKeyLocation)
	{
		this.keyCode = keyCode;
		this.virtualKeyCode = virtualKeyCode;
		this.virtualKeyLocation = virtualKeyLocation;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getVirtualKeyCode()
	{
		return virtualKeyCode;
	}

	public int getVirtualKeyLocation()
	{
		return virtualKeyLocation;
	}

	/**
	 * Scans values() in declaration order, which clones the constant array on each call; e.g.
	 * keyCodeFromInt(0x41) returns A after checking the constants before it, and 0x07 returns None
	 * since no constant has it.
	 */
	public static KeyCode keyCodeFromInt(int keyCode)
	{
		for (KeyCode k : KeyCode.values())
		{
			if (k.keyCode == keyCode)
			{
				return k;
			}
		}

		return KeyCode.None;
	}
}
