package com.dravaren.sparkpromo;

/**
 * A push backend as SparkPromo drives it.
 */
public interface IPushEventListener
{
	void pause();

	void resume();

	void destroy();
}
