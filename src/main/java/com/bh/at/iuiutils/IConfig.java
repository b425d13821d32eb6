package com.bh.at.iuiutils;

/**
 * What an element is made from.
 */
public interface IConfig {
}
