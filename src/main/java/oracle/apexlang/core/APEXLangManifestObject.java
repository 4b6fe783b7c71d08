package oracle.apexlang.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * The contents of a config.json manifest. The snake_case field names are the JSON keys; unknown
 * keys are ignored.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class APEXLangManifestObject {
    private String apex_version;
    private String api_version;
    private String app_id;
    private String default_id_offset;
    private String default_owner;
    private String workspace_id;
}
