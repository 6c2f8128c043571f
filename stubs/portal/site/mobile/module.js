var moduleAnswer = 6 * 7;
