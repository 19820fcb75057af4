/*
 * Stand-in for the SilverStream API: the interface of a driver's answers to the application
 * server's capability queries. Nothing here calls through it, so it declares no member.
 */
package com.sssw.db.api;

public interface AgiSqlQGenerator {
}
