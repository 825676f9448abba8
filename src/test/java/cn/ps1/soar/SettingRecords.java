package cn.ps1.soar;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A bean that a sync setting can name beside zeroService (enumTag settingRecords:read): it answers
 * the records that the setting's enumVal holds, as the staff directory answers its records.
 */
@Component
public class SettingRecords {

    /**
     * The records text is parsed with Jackson, so records that are not valid JSON make this throw.
     */
    public Map<String, Object> read(String records, Object cond) throws Exception {
        // Map.of rejects null values, so the text null fails here; records must be a JSON array.
        return Map.of("result", "1", "status", new ObjectMapper().readValue(records, List.class));
    }

}
