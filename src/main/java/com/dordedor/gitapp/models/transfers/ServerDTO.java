/*
 * Carries one git server's connection settings and sync state as a Lombok bean with a builder and
 * two constructors.
 */
package com.dordedor.gitapp.models.transfers;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ServerDTO {
    private Integer id;
    private GitProvider gitProvider;
    private String groupFilter;
    private String urlName;
    private String userName;
    private String password;
    private String accessToken;
    /**
     * Primitive booleans default to false when the builder or no-args constructor leaves them
     * unset, unlike the repository flags.
     */
    private boolean cloned;
    private boolean downloadStatus;
    private boolean errorStatus;
    private Integer numberOfRepos;
}
