/*
 * Shared Text constants for header names, media type and subtype tokens, header parameter names
 * and transfer-encoding values, plus two disposition strings, made available to any class that
 * implements or refers to the interface.
 */
package st.ata.mc.doc;

import st.ata.util.Text;

public interface DocConstants {
  public static final Text CONTENT_TYPE = new Text("Content-Type");

  /** "text" */
  public static final Text TEXT = new Text("text");
  /** "image" */
  public static final Text IMAGE = new Text("image");
  /** "audio" */
  public static final Text AUDIO = new Text("audio");
  /** "video" */
  public static final Text VIDEO = new Text("video");
  /** "application" */
  public static final Text APPLICATION = new Text("application");
  /** "multipart" */
  public static final Text MULTIPART = new Text("multipart");
  /** "message" */
  public static final Text MESSAGE = new Text("message");
  /** "plain" */
  public static final Text PLAIN = new Text("plain");
  /** "rfc822" */
  public static final Text RFC822 = new Text("rfc822");
  /** "boundary" */
  public static final Text BOUNDARY = new Text("boundary");
  /** "name" */
  public static final Text NAME = new Text("name");
  /** "filename" */
  public static final Text FILENAME = new Text("filename");
  /** "digest" */
  public static final Text DIGEST = new Text("digest");
  /**
   * Header names in the capitalization that Header.canonizeHeader produces.
   */
  public static final Text CONTENT_TRANSFER_ENCODING = 
    new Text("Content-Transfer-Encoding");
  public static final Text CONTENT_DISPOSITION = 
    new Text("Content-Disposition");
  /**
   * Content-Transfer-Encoding values.
   */
  public static final Text SEVEN_BIT = new Text("7bit");
  public static final Text BASE_64 = new Text("base64");
  public static final Text QUOTED_PRINTABLE = new Text("quoted-printable");

  /**
   * Disposition values as plain Strings, unlike the Text constants above.
   */
  public static final String INLINE = "inline";
  public static final String ATTACHMENT = "attachment";

}
