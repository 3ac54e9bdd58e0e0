/*
 * Holds one add-server request: provider, optional custom URL, credentials, group filter and
 * repository lists, with Lombok-generated accessors, builder and constructors.
 */
package com.dordedor.gitapp.models.transfers;

import com.dordedor.gitapp.services.gitprovider.GitProvider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AddServerRequest implements Serializable {
  private GitProvider gitProvider;
  private String customServerUrl;
  private String username;
  private String password;
  private String accessToken;
  private String groupFilter;
  /**
   * Boxed Integer, so it stays null unless a value is set.
   */
  private Integer serverId;
  private List<String> repositories;
  private List<String> skippedRepositories;
}
