package com.lutris.appserver.server.sql;

/** Stand-in for the Shark workflow engine's CoreDO. */
public class CoreDO {
}
