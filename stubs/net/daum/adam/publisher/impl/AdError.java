/* Stand-in for the ADAM ad SDK's error type, which an ad service hands to its failure listener. */
package net.daum.adam.publisher.impl;

public class AdError {
}
