// Stand-in for Umeng's UpdateResponse (a newer version on offer; the stand-in never has one).
package com.umeng.update;

public class UpdateResponse {
}
