/*
 * Lombok data holder for one config exchanged with the center: name, md5, profile, status code and
 * raw content.
 */
package com.github.weltefen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigDTO {
    private String name;
    private String md5;
    private String profile;
    /**
     * One of the codes in HttpCode.
     */
    private int    code;
    private byte[] content;
}
