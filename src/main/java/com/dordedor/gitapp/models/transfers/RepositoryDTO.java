/*
 * Carries one repository's state as a Lombok-generated bean that can be built through a builder or
 * either constructor.
 */
package com.dordedor.gitapp.models.transfers;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RepositoryDTO {
    private Integer ID;
    private String urlName;
    private Date lastUpdateTime;
    private String gitProvider;
    private String userName;
    /**
     * These flags are boxed Booleans, so either one can be null when it is never set.
     */
    private Boolean downloadStatus;
    private Boolean errorStatus;
}
