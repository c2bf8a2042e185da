/*
 * Empty package-private class with no fields or methods.
 */
package com.allalix.moves.collector.service;

class Placeholder {}
