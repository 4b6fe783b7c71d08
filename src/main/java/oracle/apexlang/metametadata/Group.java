/*
 * Binds a group's name from metametadata JSON, ignoring any other keys.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {
    private String name;
}
