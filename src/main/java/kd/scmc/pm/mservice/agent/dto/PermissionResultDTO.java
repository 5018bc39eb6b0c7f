/*
 * Holds a permission query result as an int, which reads 0 until set.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述： 查询权限结果
 */
public class PermissionResultDTO implements Serializable {

	private int hasPermission;

	public int getHasPermission() {
		return hasPermission;
	}

	public void setHasPermission(int hasPermission) {
		this.hasPermission = hasPermission;
	}
}
