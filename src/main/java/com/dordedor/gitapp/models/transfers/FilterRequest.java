/*
 * Lombok-generated mutable holder, with a builder and both constructors, for a page number plus
 * repository, provider, date and server filters.
 */
package com.dordedor.gitapp.models.transfers;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FilterRequest {
    private int pageNumber;
    private String repoUrl;
    private String gitProvider;
    private String startDate;
    private String endDate;
    /**
     * Boxed, so unlike the primitive pageNumber it can stay null when unset.
     */
    private Integer serverId;

}
