package oracle.apexlang.core;

/**
 * Points to where a piece of information came from: a relative file path (null if not from a
 * file), a position in that file, the containing component and an optional central theme
 * application id.
 */
public class Location {
  private final String filePath; // relative path to file or null if not from a file
  private final Position position; // specific position within the file.

  private final Component component; // component containing the information.

  // Optional: id of the central theme application, may be null
  private final String centralThemeAppId;

  public Location(String filePath, Position position) {
    this(filePath, position, null);
  }

  public Location(String filePath, Position position, Component component) {
    this(filePath, position, component, null);
  }

  public Location(String filePath, Position position, Component component, String centralThemeAppId) {
    this.filePath = filePath;
    this.position = position;
    this.component = component;
    this.centralThemeAppId = centralThemeAppId;
  }

  public String getFilePath() {
    return filePath;
  }

  public Position getPostion() {
    return position;
  }

  public Component getComponent() {
    return component;
  }

  public String getCentralThemeAppId() { return centralThemeAppId; }
}
