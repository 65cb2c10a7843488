/*
 * Empty common superclass that HttpBiz and its request classes extend.
 */
package com.velnoro.ysgq.biz;

public class BaseBiz{
}
