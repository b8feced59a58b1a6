/*
 * Stand-in for the outside Swing library's CnsString, which can't be had here.
 * It keeps a text in the form that its code type and encoding name (TAG: ordinary characters,
 * plus a tag such as <p p="6" set="cns" c="222C"/> for a CNS 11643 character) and gives it back.
 */
package arphic;

public class CnsString {

	private String text;

	public CnsString(String text, String codeType, String encodingType) {
		this.text = text;
	}

	public String toString(String codeType, String encodingType) {
		return text;
	}

	public String toString() {
		return text;
	}
}
