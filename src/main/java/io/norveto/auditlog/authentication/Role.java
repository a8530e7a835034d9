package io.norveto.auditlog.authentication;

/**
 * The roles a sender can hold. The constant's name is the role name that role checks compare.
 */
public enum Role {
    admin, viewer
}
