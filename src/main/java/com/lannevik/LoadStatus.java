/*
 * Status codes of a load task; ContentLoader maps each one to a JSON reply.
 */
package com.lannevik;

public enum LoadStatus {
	LOAD00, LOAD01, LOAD02, LOAD03, LOAD04, LOAD05, LOAD06, LOAD07, LOAD08, LOAD99
}
