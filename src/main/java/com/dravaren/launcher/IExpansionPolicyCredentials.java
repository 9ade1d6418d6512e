package com.dravaren.launcher;

/**
 * Credentials a store may need to fetch expansion files. A policy may return null.
 */
public interface IExpansionPolicyCredentials
{
}
